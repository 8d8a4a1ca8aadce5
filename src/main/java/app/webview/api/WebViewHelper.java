/*
 * Final holder of static helpers that pair a PageLoadListener with a BridgeWebView and a URL, a
 * flag or a request. createResponse returns null for every input.
 */
package app.webview.api;

public final class WebViewHelper {

    public static void bindPage(BridgeWebView.PageLoadListener listener, BridgeWebView webView,
            String url) {

    }

    public static void bindFlag(BridgeWebView.PageLoadListener listener, BridgeWebView webView,
            boolean flag) {

    }

    public static WebResourceResponse createResponse(BridgeWebView.PageLoadListener listener,
            BridgeWebView webView, WebResourceRequest request) {

        return null;
    }
}
