/*
 * Defines the contract between a web page host and pluggable listeners, where each listener gets
 * an ActivityHost at construction and then receives page lifecycle, URL progress, error and
 * loading-state callbacks. URL routing is split into two calls: canHandleUrl tests a URL without
 * side effects, and handleUrl acts on it and reports whether it was consumed.
 */
package com.solvilix.biz.web.handler;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;

public abstract class WebViewListener {

  /**
   * Host activity wrapper that subclasses use to reach the intent, the Activity and its window.
   */
  protected final ActivityHost page;

  /**
   * The same host as page; subclasses read it under either name.
   */
  protected final ActivityHost host;

  protected WebViewListener(ActivityHost page) {
    this.page = page;
    this.host = page;
  }

  /**
   * Should be a pure check; the shown subclasses call it again from handleUrl or return false to
   * opt out of URL routing.
   */
  public abstract boolean canHandleUrl(String url);

  public abstract void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState);

  public abstract void onPageDestroyed();

  public abstract void onPageStarted(BridgeWebView webView, String url);

  public abstract void onUrlStarted(String url);

  public abstract void onUrlChanged(String url);

  public abstract void onUrlFinished(String url);

  public abstract void onReceivedError(BridgeWebView webView, int errorCode, String description, String failingUrl);

  public abstract void onInterceptRequest(BridgeWebView webView, WebResourceRequest request, WebResourceError errorResponse);

  public abstract void onLoadingStateChanged(BridgeWebView webView, boolean isLoading);

  /**
   * @return true 表示当前 listener 识别了该 url，并且做了处理；否则返回 false
   */
  public abstract boolean handleUrl(@Nullable String url);
}
