/*
 * Answers the zyt/installer bridge URL. It asks ZytInstallerChecker whether this install came from
 * that store and sends the answer through a script to the WebView kept from onPageCreated. Before
 * onPageCreated the check still runs, but no answer is sent.
 */
package com.solvilix.core.misc;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;

import java.util.regex.Pattern;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;

/**
 * zyt/installer: tells the page whether the app was installed from the Zhuoyitong store
 * (ZytInstallerChecker), as nativeBridge.onZytInstallerChecked(true|false).
 */
public class ZhuoyitongWebViewListener extends WebViewListenerAdapter {

    /**
     * Anchored at both ends, so the URL must be exactly this, with no query or trailing slash.
     */
    private static final Pattern ZYT_PATTERN =
            Pattern.compile("^solvilix.native.app://zyt/installer$");

    private BridgeWebView webView;

    protected ZhuoyitongWebViewListener(ActivityHost page) {
        super(page);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url != null && ZYT_PATTERN.matcher(url).find();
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
        boolean fromZyt = ZytInstallerChecker.INSTANCE.isInstalledFromZytStore(host.getActivity());
        if (webView != null) {
            webView.executeScript("window.nativeBridge&&window.nativeBridge.onZytInstallerChecked&&window.nativeBridge.onZytInstallerChecked(" + fromZyt + ")");
        }
        // Returns true whenever the pattern matched, even when no WebView was there to receive the
        // answer.
        return true;
    }
}
