/*
 * Lets a web page control the host window's chrome. On page creation it registers a JavaScript
 * bridge named "bayViewObj" and applies two query parameters from the intent's "url" extra, then
 * reapplies them on every URL change. solvilix_immersive_mode hides the action bar and toolbar
 * shadow and lays the content out under a transparent status bar. solvilix_statusbar_style 0 or 1
 * picks a dark or light soft-bar style on BizActivity hosts. Through the bridge, page script can
 * also change that style, close the page and read the status bar height in dp.
 */
package com.solvilix.biz.web.handler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import com.solvilix.biz.common.BizActivity;

import app.res3.IdRes2;

import logging.Logger;

import display.DisplayUtils;

public class WindowListener extends WebViewListenerAdapter {

  protected WindowListener(ActivityHost page) {
    super(page);
  }

  @Override
  public boolean canHandleUrl(String url) {
    return false;
  }

  @Override
  public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
    super.onPageCreated(webView, savedInstanceState);

    // Registered before the URL checks, so the bridge exists even when the extra is empty and the
    // method returns early.
    webView.addJavascriptInterface(new WindowListener.JsBridge(), "bayViewObj");

    Intent intent = page.getIntent();
    if (intent != null) {
      String url = intent.getStringExtra("url");
      if (TextUtils.isEmpty(url)) {
        return;
      }
      applyImmersiveParam(url);
      applyStatusbarStyleParam(url);
    }
  }

  @Override
  public void onUrlChanged(String url) {
    super.onUrlChanged(url);

    // Runs for each URL change; immersive mode is only ever entered, so a later URL without the
    // parameter leaves it on.
    applyImmersiveParam(url);
    applyStatusbarStyleParam(url);
  }

  private void applyImmersiveParam(String url) {
    try {
      Uri uri = Uri.parse(url);
      // Checks that the key is present first. getBooleanQueryParameter treats "false" and "0" as
      // false and any other value as true, e.g. "=1" enters immersive mode.
      if (uri.getQueryParameter("solvilix_immersive_mode") != null) {
        boolean immersive = uri.getBooleanQueryParameter("solvilix_immersive_mode", false);
        if (immersive) {
          enterImmersiveMode();
        }
      }
    } catch (Throwable e) {
      Logger.error("WindowListener", "Uri parse exception." + url + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void applyStatusbarStyleParam(String url) {
    try {
      Uri uri = Uri.parse(url);
      String styleStr = uri.getQueryParameter("solvilix_statusbar_style");
      if (styleStr != null) {
        // A non-numeric value throws NumberFormatException, which is caught below; numbers other
        // than 0 and 1, e.g. 2, change nothing.
        int style = Integer.valueOf(styleStr);
        if (style == 0) {
          setStatusbarDark();
        } else if (style == 1) {
          setStatusbarLight();
        }
      }
    } catch (Exception e) {
      Logger.error("WindowListener", "Uri parse exception." + url + " " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void enterImmersiveMode() {
    // Only BizActivity exposes a support action bar here; other activities skip straight to the
    // shadow and window steps.
    if (page.getActivity() instanceof BizActivity) {
      ActionBar actionBar = ((BizActivity)page.getActivity()).getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
    }

    View shadow = page.getActivity().findViewById(IdRes2.toolbar_shadow);
    if (shadow != null) {
      shadow.setVisibility(View.GONE);
    }

    Window window = page.getActivity().getWindow();
    View decorView = window.getDecorView();
    // Layout flags let content draw behind the status bar while keeping stable insets, and OR
    // keeps flags already set.
    decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    // This window flag is required for setStatusBarColor to take effect; colour 0 is fully
    // transparent.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(0);
  }

  private void setStatusbarDark() {
    // Non-BizActivity hosts have no soft bar, so style requests are ignored for them.
    if (page.getActivity() instanceof BizActivity) {
      ((BizActivity)page.getActivity()).getSoftBar().applyDarkStyle();
    }
  }

  private void setStatusbarLight() {
    if (page.getActivity() instanceof BizActivity) {
      ((BizActivity)page.getActivity()).getSoftBar().applyLightStyle();
    }
  }

  /**
   * A non-static inner class, so script calls reach this listener's page and status bar helpers.
   */
  public class JsBridge {

    @JavascriptInterface
    public void changeStatusbarStyle(final int style) {
      // JavascriptInterface methods run on a WebView background thread, so the style change is
      // posted to the UI thread.
      page.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (style == 0) {
            setStatusbarDark();
          } else if (style == 1) {
            setStatusbarLight();
          }
        }
      });
    }

    @JavascriptInterface
    public void closeWebview() {
      page.getActivity().finish();
    }

    @JavascriptInterface
    public int getStatusbarHeight() {
      int statusbarHeight = DisplayUtils.getStatusBarHeight(page.getActivity());

      // Converts pixels to dp with truncation, e.g. 72 px at density 3.0 returns 24, and 73 px
      // also returns 24.
      return (int)(statusbarHeight / page.getActivity().getResources().getDisplayMetrics().density);
    }
  }
}
