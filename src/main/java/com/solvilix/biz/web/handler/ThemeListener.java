/*
 * Keeps the web page's look in line with the app's night mode. On page creation it registers for
 * NightModeChangedEvent and sets up force-dark when the platform WebView supports it. It turns
 * force-dark on if the launching Intent or the app setting asks for night mode, and exposes a
 * nightModeObj JavaScript object so the page can read the current mode. A mask URL lets the page
 * show or hide a NightThemeCover over the web view, and the masked flag keeps show and hide from
 * repeating. The event handler switches force-dark on or off as the app's mode changes.
 */
package com.solvilix.biz.web.handler;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.solvilix.biz.common.utils.NightModeUtils;
import com.solvilix.nightmode.renderer.NightThemeCover;

import event.ListenerRegistry;

import events.NightModeChangedEvent;

import app.activity.lifecycle.ActivityHost;

import java.util.regex.Pattern;

import app.webview.api.BridgeWebView;

public class ThemeListener extends WebViewListenerAdapter {

  private static final Pattern MASK_PATTERN =
      Pattern.compile("^solvilix.native.app://webview/mask");
  /**
   * True while the cover is shown; mask and unmask only act when the state changes.
   */
  private boolean masked;
  /**
   * Set once in initForceDark; stays false when the feature is missing, the raw view is not a
   * platform WebView, or the check throws.
   */
  private boolean forceDarkSupported;
  private BridgeWebView webView;

  protected ThemeListener(ActivityHost page) {
    super(page);
  }

  /**
   * Needs onPageCreated to have run first, since it reads webView.
   */
  private void unmask() {
    if (!masked) {
      return;
    }
    masked = false;
    NightThemeCover.hide(webView.getView());
  }

  private void initForceDark() {
    try {
      View rawWebView = webView.getRawWebView();
      // Force-dark settings only apply to a platform WebView, so any other raw view leaves this
      // false.
      forceDarkSupported = WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
          && rawWebView instanceof WebView;
      if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)
          && rawWebView instanceof WebView) {
        WebSettingsCompat.setForceDarkStrategy(((WebView) rawWebView).getSettings(), 1);
      }
    } catch (Throwable e) {
      // ignore
    }
    // The is_night_mode extra wins; without it the app's night mode setting decides.
    if (page.getIntent().getBooleanExtra("is_night_mode", NightModeUtils.shouldUseNightMode())) {
      applyForceDark();
    }
  }

  @SuppressLint("RequiresFeature")
  private void applyForceDark() {
    if (forceDarkSupported) {
      WebSettings settings = ((WebView) webView.getRawWebView()).getSettings();
      // Guarded by forceDarkSupported, which also requires the raw view to be a WebView, so the
      // cast holds.
      WebSettingsCompat.setForceDark(settings, 2);
    }
  }

  private void mask() {
    if (masked) {
      return;
    }
    masked = true;
    NightThemeCover.show(webView.getView());
  }

  @Override public boolean canHandleUrl(String url) {
    return MASK_PATTERN.matcher(url).find();
  }

  @Override public void onPageCreated(BridgeWebView webView, @Nullable Bundle arguments) {
    this.webView = webView;
    // Undone in onPageDestroyed, so events only reach this listener while the page exists.
    ListenerRegistry.register(this);
    initForceDark();
    // Page scripts read the current mode through nightModeObj; isListenSupport always returns
    // true.
    this.webView.addJavascriptInterface(new Object() {
      @JavascriptInterface
      public boolean getIsNightMode() {
        return NightModeUtils.shouldUseNightMode();
      }

      @JavascriptInterface
      public boolean isListenSupport() {
        return true;
      }
    }, "nightModeObj");
  }

  @Override public void onPageDestroyed() {
    ListenerRegistry.unregister(this);
    super.onPageDestroyed();
  }

  @Override public boolean handleUrl(@Nullable String url) {
    if (canHandleUrl(url)) {
      try {
        Uri uri = Uri.parse(url);
        // open defaults to true, so a bare mask URL shows the cover and open=false hides it.
        boolean open = uri.getBooleanQueryParameter("open", true);
        if (open) {
          mask();
        } else {
          unmask();
        }
      } catch (Throwable ignored) {
      }
      return true;
    } else {
      return super.handleUrl(url);
    }
  }

  /**
   * The app's night mode was switched: the page follows (force-dark on, or back off).
   */
  public void onEventMainThread(NightModeChangedEvent nightModeChanged) {
    // Events that arrive before onPageCreated are ignored.
    if (webView != null) {
      if (nightModeChanged.isNightMode()) {
        applyForceDark();
      } else if (forceDarkSupported) {
        // Leaving night mode only turns force-dark off where it is supported.
        WebSettingsCompat.setForceDark(((WebView) webView.getRawWebView()).getSettings(), 0);
      }
    }
  }
}
