/*
 * Gives every callback of WebViewListener an empty body so subclasses override only the ones they
 * need. canHandleUrl is left abstract, so each concrete listener must still decide which URLs it
 * claims.
 */
package com.solvilix.biz.web.handler;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;

public abstract class WebViewListenerAdapter extends WebViewListener {

  protected WebViewListenerAdapter(ActivityHost page) {
    super(page);
  }

  @Override
  public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {

  }

  @Override
  public void onPageDestroyed() {

  }

  @Override
  public void onPageStarted(BridgeWebView webView, String url) {

  }

  @Override
  public void onUrlStarted(String url) {

  }

  @Override
  public void onUrlChanged(String url) {

  }

  @Override
  public void onUrlFinished(String url) {

  }

  @Override
  public void onReceivedError(BridgeWebView webView, int errorCode, String description, String failingUrl) {

  }

  @Override
  public void onInterceptRequest(BridgeWebView webView, WebResourceRequest request, WebResourceError errorResponse) {

  }

  @Override
  public void onLoadingStateChanged(BridgeWebView webView, boolean isLoading) {

  }

  /**
   * Default reports the URL as not consumed, so a subclass that claims URLs in canHandleUrl must
   * also override this to act on them.
   */
  @Override
  public boolean handleUrl(@Nullable String url) {
    // False lets other handling of the URL go ahead.
    return false;
  }

}
