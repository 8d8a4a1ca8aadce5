/*
 * Handles the webrec/status and webrec/set bridge URLs. A set with an enabled value first writes
 * it to the preference store. Both paths then read the stored flag, default true, and send it to
 * the page through a script on the WebView captured in onPageCreated.
 */
package com.solvilix.biz.web.handler.webrec;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import prefs.PreferenceStore;

/**
 * The personalised-recommendation switch the page shows: webrec/status answers
 * nativeBridge.onWebRecStatus(true|false); webrec/set?enabled=true|false stores it and answers the
 * same way. On unless the user turned it off.
 */
public class WebRecListener extends WebViewListenerAdapter {

    static final String KEY_WEB_REC_ENABLED = "web_rec_enabled";

    private static final Pattern WEB_REC_PATTERN =
            Pattern.compile("^solvilix.native.app://webrec/(status|set)");

    private BridgeWebView webView;

    protected WebRecListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url != null && WEB_REC_PATTERN.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (!canHandleUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("/set".equals(uri.getPath()) && uri.getQueryParameter("enabled") != null) {
            PreferenceStore.putBoolean(host.getActivity(), KEY_WEB_REC_ENABLED,
                    uri.getBooleanQueryParameter("enabled", true));
        }
        // Read back after any write, so the answer is what is actually stored; with nothing stored
        // it is true.
        boolean enabled = PreferenceStore.getBoolean(host.getActivity(), KEY_WEB_REC_ENABLED, true);
        if (webView != null) {
            webView.executeScript("window.nativeBridge&&window.nativeBridge.onWebRecStatus&&window.nativeBridge.onWebRecStatus(" + enabled + ")");
        }
        return true;
    }
}
