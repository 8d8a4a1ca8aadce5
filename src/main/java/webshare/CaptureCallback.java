package webshare;

import java.io.File;

import app.webview.api.BridgeWebView;

/**
 * A page capture's outcome for a share: the captured file, or the error (a cancelled capture is an
 * error too).
 */
public abstract class CaptureCallback implements BridgeWebView.CaptureListener {

    protected final BridgeWebView webView;

    public CaptureCallback(BridgeWebView webView) {
        this.webView = webView;
    }

    protected abstract void onError(Throwable e);

    protected abstract void onCaptured(File file);

    @Override
    public void onCaptureSuccess(File capture) {
        onCaptured(capture);
    }

    @Override
    public void onCaptureCancel() {
        onError(new Exception("capture cancelled"));
    }

    @Override
    public void onCaptureError(Throwable e) {
        onError(e);
    }
}
