package com.solvilix.biz.web.handler;

import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

import java.util.regex.Pattern;

/**
 * 处理shanbay.native.app://webview/back
 */
public class BackListener extends WebViewListenerAdapter {

    private static final Pattern BACK_PATTERN = Pattern.compile("^solvilix.native.app://webview/back");
    private BridgeWebView webView;

    protected BackListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        // find() with the leading ^ requires only the prefix, so a trailing path or query string
        // still matches.
        return BACK_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(String url) {
        if (canHandleUrl(url) && webView != null) {
            // 返回，不能goBack的时候就结束当前activity
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                page.getActivity().finish();
            }
            return true;
        }
        return false;
    }
}
