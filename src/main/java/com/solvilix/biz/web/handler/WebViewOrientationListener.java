/*
 * Sets the hosting activity's screen orientation from web content in two ways. On page creation it
 * reads the "url" string extra of the launching intent and locks landscape if its bay_orientation
 * query value is "landscape". Later, handleUrl matches the native-scheme orientation URLs and
 * switches between landscape and portrait at runtime. Both paths go through setOrientation, which
 * logs and swallows any failure, and the only shared state is the two constant patterns.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import logging.Logger;

import java.util.regex.Pattern;

/**
 * WebView 方向控制监听器
 * 
 * 支持：
 * 1. URL 参数 bay_orientation=landscape （模式A - 进入时锁定）
 * 2. URL Path example.native.app://webview/orientation/landscape （模式B - 动态切换）
 * 
 */
public class WebViewOrientationListener extends WebViewListenerAdapter {

    /**
     * Anchored only at the start and used with find(), so any suffix is accepted, e.g.
     * ".../landscape?x=1" also matches.
     */
    private static final Pattern landscapePattern = Pattern.compile("^example\\.native\\.app://webview/orientation/landscape");
    private static final Pattern portraitPattern = Pattern.compile("^example\\.native\\.app://webview/orientation/portrait");

    protected WebViewOrientationListener(ActivityHost page) {
        super(page);
    }

    /**
     * 应用初始 URL 的方向参数（模式A）
     */
    private void applyInitialOrientation() {
        // Bails out quietly when there is no host or intent, leaving the default orientation.
        if (page == null) return;
        if (page.getIntent() == null) return;
        
        // Reads the page URL from the intent extra, because the web view has not loaded anything
        // at this point.
        String initialUrl = page.getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(initialUrl)) return;

        String orientation;
        try {
            // getQueryParameter throws on a non-hierarchical URI such as "mailto:x", so that case
            // is logged and skipped.
            orientation = Uri.parse(initialUrl).getQueryParameter("bay_orientation");
        } catch (Exception e) {
            Logger.error("WebViewOrientationListener", "Uri parse failed for initial orientation: " + initialUrl + " " + e.getMessage());
            return;
        }

        // Only landscape is acted on; "portrait", a missing value or null leaves the manifest
        // orientation untouched. The literal-first call is null-safe.
        if ("landscape".equalsIgnoreCase(orientation)) {
            // The USER_LANDSCAPE variant still lets the sensor and user setting choose between the
            // two landscape directions.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        }
    }

    /**
     * 设置 Activity 方向
     * 
     * @param orientation ActivityInfo.SCREEN_ORIENTATION_*
     */
    private void setOrientation(int orientation) {
        // Catches Throwable so an orientation failure can never break the page.
        try {
            if (page == null) return;
            Activity activity = page.getActivity();
            if (activity == null) return;
            
            // 统一处理：所有方向切换都走这里
            activity.setRequestedOrientation(orientation);
            Logger.debug("WebViewOrientationListener", "Orientation applied: " + orientation);
            
        } catch (Throwable e) {
            Logger.error("WebViewOrientationListener", "Failed to apply orientation: " + e.getMessage());
        }
    }

    @Override
    public boolean canHandleUrl(String url) {
        if (url == null) return false;
        return landscapePattern.matcher(url).find() || portraitPattern.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        applyInitialOrientation();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        // Landscape is tested first; the two prefixes differ, so a URL can match only one of them.
        if (url == null) return false;
        
        if (landscapePattern.matcher(url).find()) {
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            // Reports the URL as consumed even when setOrientation returned early for lack of an
            // activity.
            return true;
        }
        
        if (portraitPattern.matcher(url).find()) {
            // Plain PORTRAIT is used here, so reverse portrait is not allowed.
            setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return true;
        }
        
        return false;
    }
}
