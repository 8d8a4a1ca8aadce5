/*
 * Reloads the current page when it navigates to the bind-keyboard scheme URL, using the
 * BridgeWebView captured in onPageCreated.
 */
package com.solvilix.biz.web.handler;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import java.util.regex.Pattern;

/**
 * 处理 WebView 绑定键盘的请求。
 */
public class KeyboardListener extends WebViewListenerAdapter {


    private static final Pattern KEYBOARD_PATTERN = Pattern.compile(
            "^solvilix.native.app://webview/bind_keyboard");

    private BridgeWebView webView;

    protected KeyboardListener(ActivityHost host) {
        super(host);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return KEYBOARD_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle extra) {
        super.onPageCreated(webView, extra);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(String url) {
        // Before onPageCreated the view is null, so even a matching URL returns false.
        if (canHandleUrl(url) && webView != null) {
            webView.reload();
            return true;
        }
        return false;
    }
}
