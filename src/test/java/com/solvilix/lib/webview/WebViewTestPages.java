/*
 * Helpers that reach the raw WebView inside a BayWebView and the WebViewClient the app set on it,
 * through Robolectric's shadow, so a test can replay page starts, finishes, errors and URL loads
 * itself. request and error build minimal WebResourceRequest and WebResourceError objects for
 * those calls. mainFrameError combines them for the common main-frame case.
 */
package com.solvilix.lib.webview;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the engine would report for a page: Robolectric's WebView loads nothing, so a test calls
 * the client the app set on it.
 */
public final class WebViewTestPages {

    /**
     * Only static helpers; no instances.
     */
    private WebViewTestPages() {
    }

    /**
     * What the boot's NetworkInitializer does before any web view is made: the user agent.
     */
    public static void bootUserAgent() {
        com.solvilix.base.http.SolvilixUserAgent.init("15", "goods", "1.0.0", "stable64",
                "robolectric", "robolectric", "");
    }

    public static WebViewClient client(BayWebView view) {
        // Reads the client back from the shadow, so it returns whatever client BayWebView
        // installed on its raw view.
        return shadowOf((WebView) view.getRawWebView()).getWebViewClient();
    }

    public static WebView raw(BayWebView view) {
        return (WebView) view.getRawWebView();
    }

    /**
     * The page opens url (location change or iframe), as the bridge's JS does.
     */
    public static boolean open(BayWebView view, String url) {
        // Returns the client's own shouldOverrideUrlLoading answer, true when the app handles the
        // URL itself.
        return client(view).shouldOverrideUrlLoading(raw(view), url);
    }

    public static String lastScript(BayWebView view) {
        return shadowOf(raw(view)).getLastEvaluatedJavascript();
    }

    public static void mainFrameError(BayWebView view, String url, int code, String description) {
        client(view).onReceivedError(raw(view), request(url, true), error(code, description));
    }

    /**
     * The request reports a GET with no headers, no redirect and no gesture; only the URL and the
     * main-frame flag vary.
     */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    public static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return description;
            }
        };
    }
}
