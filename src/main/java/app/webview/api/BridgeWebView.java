/*
 * Abstraction over an embedded web view. Callers register listeners for page loads, titles,
 * console messages, file choosers, video and progress. They can run scripts with or without a
 * result, capture the page to a file, and navigate. The nested listener interfaces return engine
 * events as this package's own request and error types, and ValueCallbackAdapter relays a
 * file-chooser result to a ReceiveValueCallback.
 */
package app.webview.api;

import android.net.Uri;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import android.webkit.ConsoleMessage;

import com.solvilix.lib.webview.core.ISettings;

import java.io.File;
import java.util.Map;

import websupport.UrlInterceptor;

public interface BridgeWebView {

    WebViewContextMenuManager getWebViewContextMenuManager();

    ISettings getSettings();

    View getView();

    float getScale();

    void setFileChooserListener(FileChooserListener listener);

    void setTitleListener(TitleListener listener);

    void setConsoleLogListener(ConsoleLogListener listener);

    void setVideoListener(VideoListener listener);

    /**
     * Adds the listener to those the engine informs; earlier ones stay.
     */
    void setPageLoadListener(PageLoadListener listener);

    /**
     * Same list as setPageLoadListener: the interceptor sees every request and URL.
     */
    void addInterceptor(UrlInterceptor interceptor);

    void addJavascriptInterface(Object obj, String interfaceName);

    void setLoadingProcessListener(ProgressListener listener);

    void setCustomHeaders(Map<String, String> headers);

    int getContentHeight();

    @UiThread
    void capture(int quality, CaptureListener listener);

    @UiThread
    void captureArea(int x, int y, int width, int height, int quality, CaptureListener listener);

    View getRawWebView();

    String getTitle();

    String getOriginalUrl();

    /**
     * getUrl may return null, so callers must check it before parsing or comparing.
     */
    @Nullable String getUrl();

    int getWebScrollY();

    boolean canGoBack();

    boolean canGoForward();

    boolean isLoading();

    void refresh();

    void stopLoading();

    void goBack();

    void reload();

    void loadUrl(String url);

    /**
     * evaluateJavascript hands the script's result to resultCallback, while executeScript takes no
     * callback and returns nothing.
     */
    void evaluateJavascript(String script, ReceiveValueCallback<String> resultCallback);

    void executeScript(String script);

    String getStringFromJs(String script);

    void release();

    interface ConsoleLogListener {

        boolean onConsoleMessage(ConsoleMessage msg);
    }

    interface FileChooserListener {

        /**
         * @param webView       h5页面WebView实例
         * @param resultAdapter 操作结果接收
         * @param acceptTypes   选取文件类型
         */
        boolean onShowFileChooser(View webView, ValueCallbackAdapter<Uri[]> resultAdapter,
                String[] acceptTypes);
    }

    interface TitleListener {

        /**
         * @param title H5页面设置的title
         */
        void onTitleChanged(String title);
    }

    interface VideoListener {

        void onShowVideo(final View view);

        void onHideVideo();
    }

    /**
     * h5页面事件处理监听
     */
    interface PageLoadListener {

        /**
         * H5页面跳转url
         */
        boolean shouldOverrideUrlLoading(String url);

        /**
         * 用于拦截指定的 url
         */
        boolean shouldInterceptUrl(String url);

        /**
         * H5页面截取resource
         */
        WebResourceResponse shouldInterceptRequest(
                BridgeWebView view, WebResourceRequest request);

        void onReceivedError(
                BridgeWebView view, WebResourceRequest request, WebResourceError error);

        void onPageFinished(BridgeWebView view, String url);

        void onReceivedHttpError(BridgeWebView view, int errorCode, String description,
                String failingUrl);

        void onVisibilityChanged(BridgeWebView view, boolean isVisible);

        void onLoadResource(String url);

        void onPageStarted(String url);

        void onPageCommitted(String url);
    }

    /**
     * 加载进度变化监听
     */
    interface ProgressListener {

        void onProgressChanged(int progress);
    }

    /**
     * h5页面请求结果回传
     */
    class ValueCallbackAdapter<T> {

        /**
         * callback must be non-null, because deliver calls it directly with no check.
         */
        private final ReceiveValueCallback<T> callback;

        public ValueCallbackAdapter(ReceiveValueCallback<T> callback) {
            this.callback = callback;
        }

        public void deliver(T t) {
            this.callback.onReceiveValue(t);
        }
    }

    /**
     * Receives the result of capture or captureArea: the image file on success, a cancel, or the
     * error that stopped it.
     */
    interface CaptureListener {

        /**
         * @param capture 截图图片文件
         */
        void onCaptureSuccess(File capture);

        void onCaptureCancel();

        void onCaptureError(Throwable e);
    }

    /**
     * Declares no methods, so a type implements it only to carry the marker.
     */
    interface RequestMarker {

    }
}
