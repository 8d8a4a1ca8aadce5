/*
 * Wraps a web view made by WebViewFactory inside a FrameLayout, forwards the BridgeWebView calls
 * to it, and lays an error page over it when a main-frame load fails. The page-load listener set
 * in init sends start, finish and error events to handlePageStart, onLoadFinished and
 * showLoadError. These share the flags hasError, retryPending and released, plus the failed URL
 * and message. Retry reloads the failed URL. If the error page provider allows it, the error page
 * stays up in a retrying state with a 30-second timeout. A timeout, a detach or a hidden window
 * during that retry brings the error page back, and after release the load callbacks do nothing.
 */
package com.solvilix.lib.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.base.http.SolvilixUserAgent;
import com.solvilix.lib.webview.core.ISettings;

import java.util.Map;

import app.webview.api.BridgeWebView;
import app.webview.api.ReceiveValueCallback;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;
import app.webview.api.WebViewContextMenuManager;
import app.webview.WebViewFactory;
import browser.ErrorPageProvider;
import websupport.UrlInterceptor;

public class BayWebView extends FrameLayout implements BridgeWebView {

    /**
     * Created once in init; most BridgeWebView methods below simply forward to it.
     */
    private BridgeWebView delegate;
    /**
     * Created on the first error and added as the last child, so it draws over the web view; after
     * that it is only shown or hidden.
     */
    private View errorView;
    /**
     * When set, it supplies the error view and its retrying look, and its canRetry decides whether
     * retry enters the timed retrying state; when null, the built-in layout with tv_err_msg,
     * tv_refresh and progress is used.
     */
    private ErrorPageProvider errorPageProvider;
    /**
     * URL reloaded by retry; it falls back to startUrl when the error gives no URL and is cleared
     * after a load finishes without error.
     */
    private String failedUrl;
    /**
     * Last error description, shown again when a retry times out or is interrupted.
     */
    private String errorMessage;
    private String startUrl;

    private boolean showErrorPage = true;
    /**
     * Set by a main-frame error or an aborted retry and cleared at each page start; while it is
     * set, a finished load leaves the error page up.
     */
    private boolean hasError;
    /**
     * True only from a retry the provider allows until timeout, error, clean finish, pause or
     * release; cancelTimeout is the only place that clears it.
     */
    private boolean retryPending;
    private boolean errorPending;
    private boolean released;

    /**
     * Caller's console listener, called from the wrapper installed in configureSettings rather
     * than handed to the delegate.
     */
    private ConsoleLogListener consoleListener;

    private String currentUrl = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Kept as one instance so that removeCallbacks in cancelTimeout can find and remove the posted
     * timeout.
     */
    private final Runnable timeoutRunnable = this::onTimeout;

    /**
     * Passes null attributes both to FrameLayout and to the delegate factory.
     */
    public BayWebView(@NonNull Context context) {
        super(context, null);
        init(context, null);
    }

    public BayWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BayWebView(@NonNull Context context, @Nullable AttributeSet attrs,
                      int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public BayWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Builds the delegate, applies settings, fills this layout with the web view and installs the
     * listener through which load events drive the error page. Because the web view is added here
     * first, any error view or subclass child added later draws above it.
     */
    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {

        // 通过WebViewFactory获取一个WebView
        delegate = WebViewFactory.getInstance()
                .getBridgeFactory()
                .create(context, attrs);

        configureSettings();                                            // 通用的一些设置

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        delegate.getView().setLayoutParams(params);
        addView(delegate.getView());                                    // 添加到本FrameLayout中

        delegate.setPageLoadListener(new UrlInterceptor() {             // 处理页面加载回调
            @Override
            public void onReceivedLegacyError(BridgeWebView view, int errorCode, String description,
                                              String failingUrl) {

            }

            @Override
            public void onReceivedError(BridgeWebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only main-frame failures whose code is not -10 reach showLoadError; a missing
                // URL or description becomes an empty string, and showLoadError then replaces an
                // empty URL with startUrl.
                if (request.isForMainFrame()) {                         // 仅处理主Frame资源加载失败的情况
                    if (error.getErrorCode() != -10) {
                        Uri url = request.getUrl();
                        String failingUrl = url != null ? url.toString() : "";
                        CharSequence description = error.getDescription();
                        String errorMsg = description != null ? description.toString() : "";
                        showLoadError(failingUrl, errorMsg);
                    }
                }
            }

            @Override
            public void onPageStarted(String url) {
                handlePageStart(url);
            }

            @Override
            public void onPageFinished(String url) {
                onLoadFinished();
            }

            @Override
            public boolean shouldOverrideUrlLoading(String url) {
                // Returning false leaves every navigation to the web view itself.
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching during a timed retry ends it at once and shows the error page again, instead
        // of leaving the 30-second timeout pending on a detached view.
        pauseTimeout();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // INVISIBLE and GONE both abort a running retry in the same way.
        if (visibility != VISIBLE) {
            pauseTimeout();
        }
    }

    /**
     * Each page start clears the error state, so only errors from this load decide what
     * onLoadFinished does.
     */
    private void handlePageStart(String url) {
        if (released) {
            return;
        }
        this.startUrl = url;
        hasError = false;
        errorPending = false;

        if (!retryPending) {
            // retryPending时，BayWebView会主动提交新请求 。若页面正在加载，则应等待加载完成或超时 。  若页面非加载中而显示报错 。则应隐藏报错页 。
            hideError();
        }
    }

    /**
     * With a provider whose canRetry is true, the error page switches to its retrying look.
     * retryPending then stops handlePageStart from hiding it, and a 30 000 ms timeout is posted.
     * Otherwise the reload runs with no timeout and the next page start hides the error page. The
     * retryPending check ignores repeated taps while a timed retry runs.
     */
    private void retry() {
        if (!released && !retryPending) {
            String url = this.failedUrl;
            boolean loadingEnabled = errorPageProvider != null && errorPageProvider
                    .canRetry();
            if (loadingEnabled) {
                retryPending = true;
                errorPageProvider.showRetrying(errorView);
                mainHandler.postDelayed(timeoutRunnable, 30 * 1000);
            }
            delegate.stopLoading();
            // Calls this class's loadUrl, so the host check and the currentUrl update apply too;
            // with no failed URL it refreshes the current page instead.
            if (!TextUtils.isEmpty(url)) {
                loadUrl(url);
            } else {
                delegate.refresh();
            }
        }
    }

    /**
     * Shows the error page with the given message, creating it on first use. Binding runs on every
     * call, so the provider or the default views always get the current failedUrl and message and
     * a retry hook.
     */
    private void showError(String errMsg) {
        if (errorView == null) {
            if (errorPageProvider != null) {
                errorView = errorPageProvider.createView(this);
            } else {
                errorView = LayoutInflater.from(getContext())
                        .inflate(R.layout.lib_bay_webview_layout_error, this, (false));
            }
            addView(errorView);
        }

        if (errorPageProvider != null) {
            errorPageProvider.bind(errorView, failedUrl, this::retry);
        } else {
            errorView.findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    retry();
                    // In the default layout the spinner shows after retry starts; hideError or the
                    // next showError hides it again.
                    errorView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
            ((TextView) errorView.findViewById(R.id.tv_err_msg)).setText(errMsg);
            errorView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Ends a running timed retry as if it had failed. hasError keeps a late onPageFinished from
     * hiding the page, and the error page returns with the last message. It does nothing when no
     * timed retry is running.
     */
    private void pauseTimeout() {
        if (retryPending && !released) { // 重试中则停止重试行为
            hasError = true;
            cancelTimeout();
            delegate.stopLoading();
            showError(errorMessage);
        }
    }

    private void cancelTimeout() {
        retryPending = false;
        mainHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Settings applied to every page; loadUrl may later drop the user-gesture requirement for
     * media on certain hosts.
     */
    private void configureSettings() {
        ISettings settings = delegate.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(SolvilixUserAgent.getWebView());
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(-1);
        // Every console message is first reported to WebViewFactory, then passed to the caller's
        // listener if one is set; with no listener it returns false.
        delegate.setConsoleLogListener(new ConsoleLogListener() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                WebViewFactory.getInstance().reportConsole();
                // 上层的console日志监听器
                if (consoleListener != null) {
                    return consoleListener.onConsoleMessage(consoleMessage);
                }
                return false;
            }
        });
    }

    /**
     * Runs 30 s after a timed retry starts unless cancelTimeout removed it first, and takes the
     * same steps as pauseTimeout; the checks make a run after release or after the retry ended do
     * nothing.
     */
    private void onTimeout() {
        if (retryPending && !released) { // 超时后模拟加载失败 。显示错误页
            hasError = true;
            cancelTimeout();
            delegate.stopLoading();
            showError(errorMessage);
        }
    }

    private void onLoadFinished() { // 加载完成后 。隐藏错误页 。取消超时
        if (released) {
            return;
        }
        // The hasError check keeps up an error page shown for this load. On success, failedUrl is
        // cleared, so a later error without a URL falls back to startUrl rather than a stale
        // address.
        if (!hasError) {
            errorPending = true;
            failedUrl = null;
            cancelTimeout();
            hideError();
        }
    }

    /**
     * Records the failure and ends any running retry. retryPending is saved before cancelTimeout
     * clears it, so loading is stopped only when the error came during a retry. The error page is
     * shown while showErrorPage is true, the only value this class gives it.
     */
    private void showLoadError(String failingUrl, String errorMsg) {
        if (released) {
            return;
        }
        // 记录错误信息
        this.failedUrl = TextUtils.isEmpty(failingUrl) ? startUrl : failingUrl;
        this.errorMessage = errorMsg;
        hasError = true;
        errorPending = false;
        boolean _retryPending = retryPending;
        cancelTimeout();
        if (_retryPending) {
            // 重试中则停止加载
            delegate.stopLoading();
        }
        if (showErrorPage) {
            showError(errorMsg);
        }
    }

    @Override
    public void evaluateJavascript(String javascript, ReceiveValueCallback resultCallback) {
        delegate.evaluateJavascript(javascript, resultCallback);
    }

    @Override
    public String getStringFromJs(String javascript) {
        return delegate.getStringFromJs(javascript);
    }

    @Override
    public void executeScript(String script) {
        delegate.executeScript(script);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        delegate.addJavascriptInterface(object, name);
    }

    @Override
    public void captureArea(int x, int y, int width, int height, int rate,
                            CaptureListener captureListener) {
        delegate.captureArea(x, y, width, height, rate, captureListener);
    }

    @Override
    public boolean canGoBack() {
        return delegate.canGoBack();
    }

    @Override
    public boolean canGoForward() {
        return delegate.canGoForward();
    }

    @Override
    public void capture(int rate, CaptureListener listener) {
        delegate.capture(rate, listener);
    }

    @Override
    public boolean isLoading() {
        return delegate.isLoading();
    }

    @Override
    public void addInterceptor(UrlInterceptor interceptor) {
        delegate.addInterceptor(interceptor);
    }

    /**
     * Passes the listener straight to the delegate, which already received the error-handling
     * listener in init; how the two coexist is up to the delegate.
     */
    @Override
    public void setPageLoadListener(PageLoadListener urlInterceptor) {
        delegate.setPageLoadListener(urlInterceptor);
    }

    @Override
    public int getContentHeight() {
        return delegate.getContentHeight();
    }

    @Override
    public String getOriginalUrl() {
        return delegate.getOriginalUrl();
    }

    @Override
    public View getRawWebView() {
        return delegate.getRawWebView();
    }

    @Override
    public float getScale() {
        return delegate.getScale();
    }

    @Override
    public ISettings getSettings() {
        return delegate.getSettings();
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public String getUrl() {
        return delegate.getUrl();
    }

    @Override
    public View getView() {
        return delegate.getView();
    }

    @Override
    public int getWebScrollY() {
        return delegate.getWebScrollY();
    }

    @Override
    public WebViewContextMenuManager getWebViewContextMenuManager() {
        return delegate.getWebViewContextMenuManager();
    }

    @Override
    public void goBack() {
        delegate.goBack();
    }

    @Override
    public void loadUrl(String url) {
        // Media may start without a user gesture for URLs on this host. Nothing resets the
        // setting, so it also holds for later loads.
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        // Matches the host itself and any subdomain, for example m.vocabsite.example, but not
        // vocabsite.example.org.
        if (host != null && (host.equals("vocabsite.example") || host.endsWith(".vocabsite.example"))) {
            delegate.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // Stored on every load, including reloads started by retry.
        currentUrl = url;
        delegate.loadUrl(url);
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public void reload() {
        delegate.reload();
    }

    @Override
    public void stopLoading() {
        delegate.stopLoading();
    }

    /**
     * The pending timeout is removed and the error page hidden before the delegate is released;
     * afterwards released turns page events, retries and timeouts into no-ops.
     */
    @Override
    public void release() {
        released = true;
        cancelTimeout();
        hideError();
        delegate.release();
    }

    @Override
    public void setConsoleLogListener(ConsoleLogListener listener) {
        // Kept here rather than forwarded, since the delegate already holds the reporting wrapper
        // from configureSettings, which calls this listener.
        this.consoleListener = listener;
    }

    @Override
    public void setCustomHeaders(Map<String, String> headers) {
        delegate.setCustomHeaders(headers);
    }

    @Override
    public void setTitleListener(TitleListener listener) {
        delegate.setTitleListener(listener);
    }

    @Override
    public void setVideoListener(VideoListener listener) {
        delegate.setVideoListener(listener);
    }

    /**
     * Takes effect for the next showError, retry and hideError; an error view that already exists
     * is kept.
     */
    public void setErrorPageProvider(@Nullable ErrorPageProvider provider) {
        errorPageProvider = provider;
    }

    @Override
    public void setFileChooserListener(FileChooserListener listener) {
        delegate.setFileChooserListener(listener);
    }

    @Override
    public void setLoadingProcessListener(ProgressListener listener) {
        delegate.setLoadingProcessListener(listener);
    }

    /**
     * Acts only while the error page is visible, so calls before any error or repeated calls do
     * nothing. It resets the provider's retrying state or hides the default spinner.
     */
    private void hideError() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            if (errorPageProvider != null) {
                errorPageProvider.reset(errorView);
            } else {
                errorView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }
        }
    }
}
