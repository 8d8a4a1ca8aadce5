package webshare;

import android.content.Intent;

import com.solvilix.biz.common.BizActivity;

import app.webview.api.BridgeWebView;
import share.ShareLifecycleHandler;

/**
 * One kind of share a web page asks for by URL. ShareDelegate hands it the page's web view and the
 * activity's start/stop/result calls; the outcome goes to the page through shareCallback.
 */
public abstract class BaseShareHandler {

    public interface ShareCallback {
        void onResult(int code, String message);
    }

    protected final BizActivity activity;
    protected final ShareLifecycleHandler shareHelper;
    protected final ShareCallback shareCallback;
    protected BridgeWebView webView;

    public BaseShareHandler(BizActivity activity, ShareLifecycleHandler shareHelper, ShareCallback shareCallback) {
        this.activity = activity;
        this.shareHelper = shareHelper;
        this.shareCallback = shareCallback;
    }

    public void onPageCreated(BridgeWebView webView) {
        this.webView = webView;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract boolean canHandle(String url);

    public abstract boolean handleUrl(String url);
}
