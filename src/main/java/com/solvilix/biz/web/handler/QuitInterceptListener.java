/*
 * Lets the web page take over the back key and the up button. Interception is stored per page URL
 * with its query removed. It is turned on by the intercept_quit bridge URL, or set from the
 * solvilix_native_quit_intercept query parameter whenever the URL changes. The host callbacks
 * registered in the constructor ask isIntercepting on each back press or home item; when it is on,
 * they consume the event and call the page's onNativeQuitClicked with "back" or "close". The
 * back_forward_status bridge URL is answered by passing the web view's history flags to the page.
 */
package com.solvilix.biz.web.handler;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import app.webview.api.BridgeWebView;

import logging.Logger;

import java.util.HashMap;
import java.util.regex.Pattern;

public class QuitInterceptListener extends WebViewListenerAdapter {

    /**
     * Both patterns end in $, so a bridge URL carrying a query or extra path does not match.
     */
    private static final Pattern interceptQuitPattern = Pattern.compile("^solvilix.native.app://webview/intercept_quit$");
    private static final Pattern backForwardStatusPattern = Pattern.compile("^solvilix.native.app://webview/back_forward_status$");

    private BridgeWebView webView;

    private final HashMap<String,Boolean> interceptStates = new HashMap<>();

    protected QuitInterceptListener(ActivityHost host) {
        super(host);

        // Returning true consumes the event; returning false lets the host's own handling run.
        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (!isIntercepting()) {
                    return false;
                }
                // Only the home (up) button is taken over; other menu items pass through.
                if (item.getItemId() == android.R.id.home) {
                    notifyCloseClicked();
                    return true;
                }
                return false;
            }

            @Override
            public boolean onBackPressed() {
                if (!isIntercepting()) {
                    return false;
                }
                notifyBackClicked();
                return true;
            }


        });

    }

    /**
     * Rebuilds the key from the web view's current URL the same way onUrlChanged does. A missing
     * entry, a false entry or a parse error all count as not intercepting.
     */
    private boolean isIntercepting() {
        if (webView == null) {
            return false;
        }
        String url = webView.getUrl();
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            Uri originalUri = Uri.parse(webView.getUrl());
            Uri.Builder uriBuilder = originalUri.buildUpon();
            uriBuilder.clearQuery();
            Uri interceptKeyUri = uriBuilder.build();
            Boolean ret = interceptStates.get(interceptKeyUri.toString());
            // The value is a Boolean, so the null check keeps a missing key from failing on
            // unboxing.
            if (ret != null && ret) {
                return true;
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return false;
    }

    private boolean webViewCanGoBack() {
        return webView != null && webView.canGoBack();
    }

    private boolean webViewCanGoForward() {
        return webView != null && webView.canGoForward();
    }

    private void notifyBackClicked() {
        if (webView == null) {
            return;
        }
        // Each step is guarded with &&, so a page without the bridge function ignores the call.
        webView.executeScript("window.nativeBridge&&window.nativeBridge.onNativeQuitClicked&&window.nativeBridge.onNativeQuitClicked(\"back\")");
    }

    private void notifyCloseClicked() {
        if (webView == null) {
            return;
        }
        webView.executeScript("window.nativeBridge&&window.nativeBridge.onNativeQuitClicked&&window.nativeBridge.onNativeQuitClicked(\"close\")");
    }

    @Override
    public boolean canHandleUrl(String url) {
        return interceptQuitPattern.matcher(url).find() || backForwardStatusPattern.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public void onUrlChanged(String url) {
        try {
            Uri originalUri = Uri.parse(url);
            String interceptValue = originalUri
                    .getQueryParameter("solvilix_native_quit_intercept");
            // Only URLs that carry the parameter change the state; other URLs keep whatever was
            // stored for their key. getBooleanQueryParameter yields false for "false" or "0" and
            // true for any other value, so "=1" turns interception on.
            if (interceptValue != null) {
                Uri.Builder uriBuilder = originalUri.buildUpon();
                uriBuilder.clearQuery();
                Uri interceptKeyUri = uriBuilder.build();
                boolean isIntercept = originalUri
                        .getBooleanQueryParameter("solvilix_native_quit_intercept", false);
                interceptStates.put(interceptKeyUri.toString(), isIntercept);
            }
        } catch (Exception ignored) {
            Logger.error("QuitInterceptorListener", "Uri parse exception." + url + " " + ignored.getMessage());
        }
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // handle intercept_quit
        if (interceptQuitPattern.matcher(url).find()) {
            try {
                // The key comes from the web view's current page URL, not from the bridge URL. If
                // webView is null, the failure is logged and the URL is still consumed.
                Uri originalUri = Uri.parse(webView.getUrl());
                Uri.Builder uriBuilder = originalUri.buildUpon();
                uriBuilder.clearQuery();
                Uri interceptKeyUri = uriBuilder.build();
                interceptStates.put(interceptKeyUri.toString(), true);
            } catch (Throwable t) {
                Logger.error("QuitInterceptorListener", "Uri parse exception." + url + " " + t.getMessage());
            }
            return true;
        }

        // handle back_forward_status
        if (backForwardStatusPattern.matcher(url).find()) {
            if (webView != null) {
                // Booleans format as true or false, giving a JS object such as { canGoBack: true,
                // canGoForward: false}.
                webView.executeScript(String.format(
                        "if (window.nativeBridge && window.nativeBridge.onNativeBackForwardStatus) " +
                                "window.nativeBridge.onNativeBackForwardStatus({ canGoBack: %s, canGoForward: %s})",
                        webViewCanGoBack(),
                        webViewCanGoForward()));
            }
            return true;
        }

        return false;
    }
}
