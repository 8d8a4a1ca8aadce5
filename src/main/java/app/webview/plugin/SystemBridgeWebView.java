/*
 * Adapts a platform WebView to the BridgeWebView interface. The constructor gives the WebView its
 * own WebViewClient and WebChromeClient, and these forward platform callbacks to the listeners set
 * on this object. Page-load events fan out to a list of listeners, while title, progress, console,
 * video and file-chooser events each go to a single slot that a later setter replaces. The client
 * keeps the loading flag between page start and finish, and text-selection menus pass through
 * ContextMenuManager, which may swap their items. release clears the listeners and destroys the
 * WebView.
 */
package app.webview.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.solvilix.lib.webview.core.ISettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.webview.api.BridgeWebView;
import app.webview.api.ReceiveValueCallback;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;
import app.webview.api.WebViewContextMenuManager;
import websupport.UrlInterceptor;

/**
 * BridgeWebView over android.webkit.WebView. Every page-load listener set on it is kept and told
 * each event; a URL is taken from the WebView as soon as one of them claims it.
 */
public class SystemBridgeWebView implements BridgeWebView {

    private final WebView webView;
    /**
     * Copy-on-write, so a listener added while an event is being dispatched does not disturb the
     * loop already running.
     */
    private final List<PageLoadListener> pageLoadListeners = new CopyOnWriteArrayList<>();
    /**
     * The headers sent with loadUrl, replaced as a whole by setCustomHeaders; an empty map means
     * the plain loadUrl overload is used.
     */
    private final Map<String, String> customHeaders = new HashMap<>();
    private final ContextMenuManager contextMenuManager = new ContextMenuManager();
    private FileChooserListener fileChooserListener;
    private TitleListener titleListener;
    private ConsoleLogListener consoleLogListener;
    private VideoListener videoListener;
    private ProgressListener progressListener;
    /**
     * Set true by onPageStarted and false by onPageFinished, so a load that never finishes leaves
     * it true.
     */
    private boolean loading;

    @SuppressLint("SetJavaScriptEnabled")
    public SystemBridgeWebView(Context context, @Nullable AttributeSet attrs) {
        // Anonymous subclass, so every text-selection action mode the WebView opens passes through
        // the context menu manager, which may replace its items.
        webView = new WebView(context, attrs) {
            @Override
            public ActionMode startActionMode(ActionMode.Callback callback, int type) {
                return contextMenuManager.wrapActionMode(super.startActionMode(callback, type));
            }
        };
        // Both clients are inner classes that read this object's listener fields at callback time,
        // so listeners set after construction still take effect.
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
    }

    @Override
    public WebViewContextMenuManager getWebViewContextMenuManager() {
        return contextMenuManager;
    }

    @Override
    public ISettings getSettings() {
        // The returned ISettings holds no state of its own: each call writes straight into this
        // WebView's settings.
        final WebSettings settings = webView.getSettings();
        return new ISettings() {
            @Override
            public void setJavaScriptEnabled(boolean enabled) {
                settings.setJavaScriptEnabled(enabled);
            }

            @Override
            public void setUserAgentString(String userAgent) {
                settings.setUserAgentString(userAgent);
            }

            @Override
            public void setDomStorageEnabled(boolean enabled) {
                settings.setDomStorageEnabled(enabled);
            }

            @Override
            public void setAppCacheEnabled(boolean enabled) {
                // The platform WebView dropped the application cache (API 33); the HTTP cache
                // set by setCacheMode is what remains.
            }

            @Override
            public void setCacheMode(int mode) {
                settings.setCacheMode(mode);
            }

            @Override
            public void setMediaPlaybackRequiresUserGesture(boolean require) {
                settings.setMediaPlaybackRequiresUserGesture(require);
            }
        };
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public float getScale() {
        // Screen density, not page zoom: for example 3.0 on a 480 dpi display, however far the
        // page is zoomed.
        return webView.getResources().getDisplayMetrics().density;
    }

    @Override
    public void setFileChooserListener(FileChooserListener listener) {
        fileChooserListener = listener;
    }

    @Override
    public void setTitleListener(TitleListener listener) {
        titleListener = listener;
    }

    @Override
    public void setConsoleLogListener(ConsoleLogListener listener) {
        consoleLogListener = listener;
    }

    @Override
    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    @Override
    public void setPageLoadListener(PageLoadListener listener) {
        // Unlike the other setters, this one adds rather than replaces. Null and a listener
        // already in the list are ignored, and listeners leave the list only on release.
        if (listener != null && !pageLoadListeners.contains(listener)) {
            pageLoadListeners.add(listener);
        }
    }

    @Override
    public void addInterceptor(UrlInterceptor interceptor) {
        // An interceptor is a page-load listener, so it joins the same list and is asked in
        // claimUrl and shouldInterceptRequest like any other.
        setPageLoadListener(interceptor);
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object obj, String interfaceName) {
        webView.addJavascriptInterface(obj, interfaceName);
    }

    @Override
    public void setLoadingProcessListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void setCustomHeaders(Map<String, String> headers) {
        // Clears first, so passing null or an empty map removes all headers set before.
        customHeaders.clear();
        if (headers != null) {
            customHeaders.putAll(headers);
        }
    }

    @Override
    public int getContentHeight() {
        return webView.getContentHeight();
    }

    @Override
    public void capture(int quality, CaptureListener listener) {
        // Uses the view's current laid-out size; before layout both are 0, and captureArea then
        // reports an error.
        captureArea(0, 0, webView.getWidth(), webView.getHeight(), quality, listener);
    }

    /**
     * Draws the given part of the page into a JPEG in the cache directory. A quality outside
     * 0..100 saves at 90.
     */
    @Override
    public void captureArea(int x, int y, int width, int height, int quality,
            CaptureListener listener) {
        // Bitmap.createBitmap throws on a zero or negative size, so the bad area is reported
        // through the listener instead.
        if (width <= 0 || height <= 0) {
            listener.onCaptureError(new IllegalArgumentException("empty capture area"));
            return;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Shifts the canvas so view point (x, y) lands at the bitmap's top-left corner. For
            // example, x=0 and y=200 draw the view from 200 px down, and anything beyond width by
            // height is clipped.
            canvas.translate(-x, -y);
            webView.draw(canvas);
            // A timestamped name keeps consecutive captures from overwriting each other.
            File file = new File(webView.getContext().getCacheDir(),
                    "webview_capture_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG,
                        quality >= 0 && quality <= 100 ? quality : 90, out);
            }
            // Reached only after the file is written; if compressing or writing throws, the catch
            // reports the error and the bitmap is not recycled here.
            bitmap.recycle();
            listener.onCaptureSuccess(file);
        } catch (Throwable e) {
            listener.onCaptureError(e);
        }
    }

    @Override
    public View getRawWebView() {
        return webView;
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    @Override
    public String getOriginalUrl() {
        return webView.getOriginalUrl();
    }

    @Nullable
    @Override
    public String getUrl() {
        return webView.getUrl();
    }

    @Override
    public int getWebScrollY() {
        return webView.getScrollY();
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void refresh() {
        webView.reload();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void loadUrl(String url) {
        // Uses the plain overload when no headers are set; otherwise it passes a copy of the map
        // rather than the field itself.
        if (customHeaders.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, new HashMap<>(customHeaders));
        }
    }

    @Override
    public void evaluateJavascript(String script, final ReceiveValueCallback<String> resultCallback) {
        // Adapts the app's callback to the platform ValueCallback through a method reference. A
        // null callback is passed as null and the result is dropped; otherwise the result arrives
        // later as a JSON-encoded string.
        webView.evaluateJavascript(script, resultCallback == null ? null
                : (ValueCallback<String>) resultCallback::onReceiveValue);
    }

    @Override
    public void executeScript(String script) {
        // The script runs and any result is discarded.
        webView.evaluateJavascript(script, null);
    }

    /**
     * A WebView answers scripts only asynchronously, so there is no value to return here; use
     * evaluateJavascript.
     */
    @Override
    public String getStringFromJs(String script) {
        webView.evaluateJavascript(script, null);
        return null;
    }

    @Override
    public void release() {
        // Listeners are cleared first, so no event raised while the page stops loading reaches
        // them.
        pageLoadListeners.clear();
        webView.stopLoading();
        webView.destroy();
    }

    private boolean claimUrl(String url) {
        // Listeners are asked in the order they were added, and the first that claims the URL ends
        // the search. For each listener shouldInterceptUrl comes first, and
        // shouldOverrideUrlLoading is asked only when it returns false.
        for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
            if (listener.shouldInterceptUrl(url) || listener.shouldOverrideUrlLoading(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delegates each getter to the platform request rather than copying its values.
     */
    private static WebResourceRequest wrap(final android.webkit.WebResourceRequest request) {
        return new WebResourceRequest() {
            @Override
            public boolean isForMainFrame() {
                return request.isForMainFrame();
            }

            @Override
            public Map<String, String> getHeaders() {
                return request.getRequestHeaders();
            }

            @Override
            public String getMethod() {
                return request.getMethod();
            }

            @Override
            public Uri getUrl() {
                return request.getUrl();
            }
        };
    }

    private final class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Older platform versions call this string-only overload; both overloads go through
            // claimUrl, so listeners see the same URL either way.
            return claimUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, android.webkit.WebResourceRequest request) {
            // Returning true stops the WebView from loading the URL itself; false lets it
            // navigate.
            return claimUrl(request.getUrl().toString());
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view,
                android.webkit.WebResourceRequest request) {
            // Wrapped once and shared by every listener asked. The WebView calls this on a
            // background thread, not the main thread, so listeners must not touch views here.
            WebResourceRequest wrapped = wrap(request);
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                WebResourceResponse response = listener.shouldInterceptRequest(SystemBridgeWebView.this, wrapped);
                // The first non-null response is served to the page in place of the network load,
                // and later listeners are not asked.
                if (response != null) {
                    return response;
                }
            }
            // When no listener answers, the default returns null and the WebView loads from the
            // network.
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                listener.onPageStarted(url);
            }
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            // Tells listeners the new page's content is about to be drawn, which can happen before
            // onPageFinished.
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                listener.onPageCommitted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                listener.onPageFinished(SystemBridgeWebView.this, url);
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Runs for each resource the page loads, not just the main document, so this loop can
            // run many times per page.
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                listener.onLoadResource(url);
            }
        }

        @Override
        public void onReceivedError(WebView view, android.webkit.WebResourceRequest request,
                final android.webkit.WebResourceError error) {
            // Built per error so listeners see the platform error through the app's own type.
            WebResourceError wrapped = new WebResourceError() {
                @Override
                public CharSequence getDescription() {
                    return error.getDescription();
                }

                @Override
                public int getErrorCode() {
                    return error.getErrorCode();
                }
            };
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                // Every error is forwarded, including failed subresources; the wrapped request's
                // isForMainFrame tells a failed page from a failed image.
                listener.onReceivedError(SystemBridgeWebView.this, wrap(request), wrapped);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, android.webkit.WebResourceRequest request,
                android.webkit.WebResourceResponse errorResponse) {
            for (PageLoadListener listener : new ArrayList<>(pageLoadListeners)) {
                // Passes the status code, reason phrase and URL rather than the response object,
                // for example 404, "Not Found" and the request URL.
                listener.onReceivedHttpError(SystemBridgeWebView.this, errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Slots are read at each callback, so while a slot is null its event is simply
            // dropped.
            if (progressListener != null) {
                progressListener.onProgressChanged(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (titleListener != null) {
                titleListener.onTitleChanged(title);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true tells the WebView the message was handled; with no listener it
            // returns false.
            return consoleLogListener != null && consoleLogListener.onConsoleMessage(consoleMessage);
        }

        @Override
        public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
                FileChooserParams params) {
            // Returning false leaves the request to the WebView's default handling. When true is
            // returned, filePathCallback must be called exactly once, with null to cancel.
            if (fileChooserListener == null) {
                return false;
            }
            // Only the accepted MIME types are passed on from the chooser params.
            return fileChooserListener.onShowFileChooser(view,
                    new ValueCallbackAdapter<>(filePathCallback::onReceiveValue),
                    params.getAcceptTypes());
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (videoListener != null) {
                videoListener.onShowVideo(view);
            } else {
                // Without a video listener the fullscreen view is refused at once, so the WebView
                // returns to inline playback.
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            if (videoListener != null) {
                videoListener.onHideVideo();
            }
        }
    }

    /**
     * The page's own text-selection menu: copy starts a new item list, setSelectedText adds an
     * item, share drops an item of that title, selectAll puts the items into the next selection
     * menu, dismiss clears them. A chosen item's title goes to the text filter.
     */
    private static final class ContextMenuManager implements WebViewContextMenuManager {

        /**
         * items is what the next selection menu shows; pending collects titles from
         * setSelectedText until selectAll copies them over.
         */
        private final List<String> items = new ArrayList<>();
        private final List<String> pending = new ArrayList<>();
        private TextFilter filter;
        private ActionMode actionMode;

        @Override
        public void setTextFilter(TextFilter filter) {
            this.filter = filter;
        }

        @Override
        public ActionMode wrapActionMode(ActionMode mode) {
            // Stored even when null, so dismiss and item clicks act only on the most recent action
            // mode.
            actionMode = mode;
            // With no items the WebView's own menu is left as it is; otherwise all its entries are
            // removed and replaced.
            if (mode == null || items.isEmpty()) {
                return mode;
            }
            Menu menu = mode.getMenu();
            menu.clear();
            for (final String title : items) {
                menu.add(title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (filter != null) {
                            // The handler captures the title string, so the filter gets exactly
                            // the text that was added.
                            filter.accept(title);
                        }
                        if (actionMode != null) {
                            // Finishing closes the menu after a choice. Items stay set, so the
                            // next selection shows them again until dismiss.
                            actionMode.finish();
                        }
                        return true;
                    }
                });
            }
            return mode;
        }

        @Override
        public void dismiss() {
            items.clear();
            pending.clear();
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        }

        @Override
        public void share(String text) {
            // Removes only the first equal entry: pending [a, b, a] with share("a") leaves [b, a].
            pending.remove(text);
        }

        @Override
        public void copy() {
            pending.clear();
        }

        @Override
        public void selectAll() {
            items.clear();
            // Copies pending and keeps it, so another selectAll without copy restores the same
            // list.
            items.addAll(pending);
        }

        @Override
        public void setSelectedText(String text) {
            // Duplicates are kept, so the same title can appear twice in the menu.
            pending.add(text);
        }
    }
}
