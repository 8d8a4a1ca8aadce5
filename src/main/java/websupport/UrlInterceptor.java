package websupport;

import androidx.annotation.Nullable;

import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;

/**
 * A PageLoadListener with no-op defaults: subclasses override only the events they need. The
 * engine keeps every listener set on it, so several interceptors see the same page.
 */
public abstract class UrlInterceptor implements BridgeWebView.PageLoadListener {

    /**
     * Claims a URL for handleUrl; the engine asks only when this returns true.
     */
    public boolean canHandleUrl(String url) {
        return false;
    }

    public boolean handleUrl(String url) {
        return false;
    }

    /**
     * Claims a resource request; interceptRequest is still asked for every request.
     */
    public boolean matchesUrl(String url) {
        return false;
    }

    @Nullable
    public WebResourceResponse interceptRequest(BridgeWebView view, WebResourceRequest request) {
        return null;
    }

    public void onReceivedLegacyError(BridgeWebView view, int errorCode, String description,
            String failingUrl) {
    }

    public void onPageFinished(String url) {
    }

    public void onResourceLoading(BridgeWebView view, String url) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return canHandleUrl(url) && handleUrl(url);
    }

    @Override
    public boolean shouldInterceptUrl(String url) {
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(BridgeWebView view, WebResourceRequest request) {
        return interceptRequest(view, request);
    }

    @Override
    public void onReceivedError(BridgeWebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onPageFinished(BridgeWebView view, String url) {
        onPageFinished(url);
    }

    @Override
    public void onReceivedHttpError(BridgeWebView view, int errorCode, String description,
            String failingUrl) {
        onReceivedLegacyError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onVisibilityChanged(BridgeWebView view, boolean isVisible) {
    }

    @Override
    public void onLoadResource(String url) {
        onResourceLoading(null, url);
    }

    @Override
    public void onPageStarted(String url) {
    }

    @Override
    public void onPageCommitted(String url) {
    }
}
