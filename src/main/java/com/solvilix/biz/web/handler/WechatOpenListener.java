/*
 * Intercepts the native "wechat/open" URL and launches the app registered under a fixed package
 * name. If the launch fails, it calls a JavaScript failure callback in the page's web view, which
 * is captured at page creation. Before onPageCreated runs, a failure is swallowed with no
 * notification.
 */
package com.solvilix.biz.web.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import java.util.regex.Pattern;

public class WechatOpenListener extends WebViewListenerAdapter {

  /**
   * Anchored at both ends, so only the bare path, with or without one trailing slash, matches; a
   * query string does not.
   */
  private final Pattern openPattern = Pattern.compile("^example.native.app://wechat/open(/)?$");
  /**
   * Set in onPageCreated and used only to report launch failures back to the page.
   */
  private BridgeWebView webView;

  protected WechatOpenListener(ActivityHost page) {
    super(page);
  }

  @Override
  public boolean canHandleUrl(String url) {
    return url != null && openPattern.matcher(url).find();
  }

  @Override
  public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
    super.onPageCreated(webView, savedInstanceState);
    this.webView = webView;
  }

  @Override
  public boolean handleUrl(String url) {
    if (canHandleUrl(url)) {
      try {
        // A null activity makes openWechat fail with a NullPointerException, which goes to the
        // same failure callback as a missing app.
        openWechat(page.getActivity());
      } catch (Exception ignored) {
        if (webView != null) {
          // The && guard means the call does nothing if the page defined no failOpenWxCallback.
          webView.executeScript("window.failOpenWxCallback&&window.failOpenWxCallback()");
        }
      }
      // Consumed even on failure, so the custom-scheme URL is never passed on for loading.
      return true;
    }
    return false;
  }

  private void openWechat(Context context) throws Exception {
    // Null when the package is not installed or has no launcher activity; the throw routes that
    // case to the failure callback.
    Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
    if (intent == null) {
      throw new Exception("no wechat launch intent");
    }
    context.startActivity(intent);
  }
}
