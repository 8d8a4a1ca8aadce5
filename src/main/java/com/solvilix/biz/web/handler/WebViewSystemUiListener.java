/*
 * Hides the status bar, the navigation bar or both once, when the page is created. The choice
 * comes from the bay_status_bar and bay_home_bar query values of the launching intent's "url"
 * extra. It claims no URLs, and later navigation never changes the system UI again.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import logging.Logger;

public class WebViewSystemUiListener extends WebViewListenerAdapter {

    protected WebViewSystemUiListener(ActivityHost page) {
        super(page);
    }

    private void applyInitialSystemUi() {
        if (page == null) return;
        if (page.getIntent() == null) return;

        String initialUrl = page.getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(initialUrl)) return;

        Uri uri;
        try {
            uri = Uri.parse(initialUrl);
        } catch (Exception e) {
            Logger.error("WebViewSystemUiListener", "Uri parse failed for system ui: " + initialUrl + " " + e.getMessage());
            return;
        }

        // getQueryParam turns a parse failure into null, which isHideValue treats as "do not
        // hide".
        boolean hideStatus = isHideValue(getQueryParam(uri, "bay_status_bar"));
        boolean hideHome = isHideValue(getQueryParam(uri, "bay_home_bar"));
        // Flags are touched only when something is to be hidden, e.g.
        // "?bay_status_bar=hide&bay_home_bar=show" gives hideStatus true and hideHome false, so
        // only the status flags are added.
        if (hideStatus || hideHome) {
            applySystemUiVisibility(hideStatus, hideHome);
        }
    }

    private void applySystemUiVisibility(boolean hideStatusBar, boolean hideHomeBar) {
        try {
            // Each lookup on the path from host to decor view may be null, and any of them aborts
            // without change.
            if (page == null) return;
            Activity activity = page.getActivity();
            if (activity == null) return;
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();
            // Starts from the current flags and only ORs bits in, so existing flags survive and
            // nothing is ever un-hidden.
            int uiFlags = decorView.getSystemUiVisibility();
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            // Sticky immersive lets a swipe reveal hidden bars briefly, after which they hide
            // again; it has no effect unless one of the hide flags below is set.
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (hideStatusBar) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (hideHomeBar) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            decorView.setSystemUiVisibility(uiFlags);
            Logger.debug("WebViewSystemUiListener", "System UI hidden: status=" + hideStatusBar + " home=" + hideHomeBar);
        } catch (Throwable e) {
            Logger.error("WebViewSystemUiListener", "Failed to hide system UI: " + e.getMessage());
        }
    }

    private boolean isHideValue(String value) {
        // Case-insensitive and null-safe, so "HIDE" counts while null or "show" does not.
        return "hide".equalsIgnoreCase(value);
    }

    private String getQueryParam(Uri uri, String key) {
        try {
            return uri.getQueryParameter(key);
        } catch (Exception ignored) {
            return null;
        }
    }


    @Override
    public boolean canHandleUrl(String url) {
        // Opts out of URL routing; the inherited handleUrl also returns false.
        return false;
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        applyInitialSystemUi();
    }
}
