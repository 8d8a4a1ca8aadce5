package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import app.webview.WebViewFactory;

import app.activity.lifecycle.ActivityHost;

import java.util.Map;
import java.util.regex.Pattern;

import app.webview.api.BridgeWebView;

public class WebViewInfoListener extends WebViewListenerAdapter {

  private static final Pattern INFO_PATTERN =
      Pattern.compile("^solvilix.native.app://webview/info$");

  private BridgeWebView webView;

  protected WebViewInfoListener(ActivityHost page) {
    super(page);
  }

  @Override public boolean canHandleUrl(String url) {
    if (url == null) return false;
    return INFO_PATTERN.matcher(url).find();
  }

  @Override public void onPageCreated(BridgeWebView webView, @Nullable Bundle arguments) {
    super.onPageCreated(webView, arguments);
    this.webView = webView;
  }

  @Override public boolean handleUrl(@Nullable String url) {
    if (url == null) return false;
    if (INFO_PATTERN.matcher(url).find()) {
      Activity activity = page.getActivity();
      Map<String, String> info = WebViewFactory.getInstance().getWebViewInfo(activity);
      // With no info, or before onPageCreated, no script runs, yet the URL still counts as
      // handled.
      if (info != null && webView != null) {
        Gson gson = new GsonBuilder().create();
        String json = gson.toJson(info);
        // The && chain calls onGetWebViewInfo only when both nativeBridge and the function exist.
        webView.executeScript(String.format("window.nativeBridge&&window.nativeBridge.onGetWebViewInfo&&window.nativeBridge.onGetWebViewInfo('%s')", json));
      }
      return true;
    } else {
      return false;
    }
  }
}
