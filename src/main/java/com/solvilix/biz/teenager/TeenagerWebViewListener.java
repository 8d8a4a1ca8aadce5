package com.solvilix.biz.teenager;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

/**
 * Answers a page's teenager/status call with whether teenager mode is on, so that the page can
 * hold back what the mode restricts (native code guards payments itself).
 */
public class TeenagerWebViewListener extends WebViewListenerAdapter {

    private static final Pattern STATUS_PATTERN = Pattern.compile("^solvilix.native.app://teenager/status$");

    private BridgeWebView webView;

    public TeenagerWebViewListener(ActivityHost page) {
        super(page);
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle arguments) {
        super.onPageCreated(webView, arguments);
        this.webView = webView;
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url != null && STATUS_PATTERN.matcher(url).find();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (!canHandleUrl(url) || webView == null) {
            return false;
        }
        boolean enabled = TeenagerLockHelper.isTeenagerMode(page.getActivity());
        webView.executeScript("window.nativeBridge&&window.nativeBridge.onTeenagerModeStatus&&"
                + "window.nativeBridge.onTeenagerModeStatus(" + enabled + ")");
        return true;
    }
}
