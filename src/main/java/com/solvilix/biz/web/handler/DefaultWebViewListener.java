/*
 * Central WebViewListener that instantiates every registered listener class for one page and fans
 * each lifecycle and loading callback out to them in registration order. URL handling stops at the
 * first child whose handleUrl returns true. Otherwise, URLs flagged with bay_is_oinwv or
 * bay_oinwv_replace go through loadWhenReady, http and https are left to the web view, unknown
 * solvilix.native.app links get an upgrade toast, and everything else goes to a system ACTION_VIEW
 * intent. loadWhenReady chooses between loading in place and opening a new web-view activity.
 * launchCount lets the replace path finish the current activity only when a new one was started.
 * onPageCreated must run before any loading path, because it supplies the web view those paths
 * use.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;

import logging.Logger;

import com.solvilix.biz.payment.guard.AlipayStartAppTeenagerGuardListener;
import com.solvilix.biz.web.WebViewHandlerException;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.audio.RecordWebListener;
import com.solvilix.biz.web.handler.browser.BrowserOpenListener;
import com.solvilix.biz.web.handler.calendar.BayCalendarListener;
import com.solvilix.biz.web.handler.pdf.PdfListener;
import com.solvilix.biz.web.handler.shortcut.ShortcutListener;
import com.solvilix.biz.web.handler.webrec.WebRecListener;
import com.solvilix.core.misc.ZhuoyitongWebViewListener;

import event.ListenerRegistry;

import net.melvinor.UriUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认的 WebViewListener，将各个回调分发给内置的各个 Listener
 * handleUrl 中任一 Listener 返回 true 即停止继续分发
 */
public class DefaultWebViewListener extends WebViewListener {

    /**
     * Process-wide list shared by every instance and appended to by registerListener; its order is
     * the dispatch order, so an earlier class gets the first chance at handleUrl.
     */
    private static final List<Class<? extends WebViewListener>> listenerClasses = new ArrayList<>();

    static {
        listenerClasses.add(NativeListener.class);
        listenerClasses.add(QuitListener.class);
        listenerClasses.add(DownloadListener.class);
        listenerClasses.add(RenderFinishListener.class);
        listenerClasses.add(ThemeListener.class);
        listenerClasses.add(WindowListener.class);
        listenerClasses.add(ScreenKeepOnListener.class);
        listenerClasses.add(WebViewOrientationListener.class);
        listenerClasses.add(WebViewSystemUiListener.class);
        listenerClasses.add(WechatOpenListener.class);
        listenerClasses.add(QuitInterceptListener.class);
        listenerClasses.add(BackListener.class);
        listenerClasses.add(LogListener.class);
        listenerClasses.add(SystemNotificationListener.class);
        listenerClasses.add(ImageDownloadListener.class);
        listenerClasses.add(DeviceInfoListener.class);
        listenerClasses.add(AnchorListener.class);
        listenerClasses.add(SnapshotListener.class);
        listenerClasses.add(OpenExternalAppListener.class);
        listenerClasses.add(JumpExternalAppListener.class);
        listenerClasses.add(ContextMenuListener.class);
        listenerClasses.add(ShortcutListener.class);
        listenerClasses.add(BayCalendarListener.class);
        listenerClasses.add(KeyboardListener.class);
        listenerClasses.add(WebRecListener.class);
        listenerClasses.add(WebViewInfoListener.class);
        listenerClasses.add(PdfListener.class);
        listenerClasses.add(AssetFontListener.class);
        listenerClasses.add(FeedbackWebListener.class);
        listenerClasses.add(BrowserOpenListener.class);
        listenerClasses.add(RecordWebListener.class);
        listenerClasses.add(MarketCommentListener.class);
        listenerClasses.add(SolvilixDeepLinkListener.class);
        listenerClasses.add(AlipayStartAppTeenagerGuardListener.class);
        listenerClasses.add(ZhuoyitongWebViewListener.class);
    }


    /**
     * 注册额外的 Listener
     *
     * @param listener 持久生效，直到进程被杀
     */
    public static void registerListener(Class<? extends WebViewListener> listener) {
        // Adds to the shared list with no duplicate check, so registering a class twice creates
        // two instances per page; only instances built after this call include the new class.
        listenerClasses.add(listener);
    }


    /**
     * One instance per class, built in the constructor and fixed for the page; every callback
     * iterates this list in the same order.
     */
    private final List<WebViewListener> listeners;

    /**
     * 启动 Intent 中的来源Url
     */
    private String initialUrl;

    private BridgeWebView webView;

    /**
     * Number of web-view activities this instance has started; handleReplaceUrl compares it before
     * and after a delay.
     */
    private int launchCount;

    protected DefaultWebViewListener(ActivityHost page) {
        super(page);
        this.listeners = new ArrayList<>();
        List<Class<? extends WebViewListener>> clazzList = this.getListenerClasses();
        // A null list from an overriding getListenerClasses yields no children, and null entries
        // are skipped.
        for (int i = 0; clazzList != null && i < clazzList.size(); i++) {
            WebViewListener webViewListener = createListener(clazzList.get(i), page);
            if (webViewListener != null) {
                listeners.add(webViewListener);
            }
        }
        onListenersCreated(listeners);

        Intent intent = page.getIntent();
        if (intent != null) {
            this.initialUrl = intent.getStringExtra("url");
        }
    }

    @Override
    public boolean canHandleUrl(String url) {
        // True as soon as any child claims the URL; with no children the result is false.
        boolean flag = false;
        for (WebViewListener listener : listeners) {
            flag = listener.canHandleUrl(url);
            if (flag) {
                break;
            }
        }
        return flag;
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        this.webView = webView;
        // Registered before the children are notified, and unregistered in onPageDestroyed only
        // after they have been told.
        ListenerRegistry.register(this);
        for (WebViewListener listener : listeners) {
            listener.onPageCreated(webView, savedInstanceState);
        }
    }

    @Override
    public void onPageDestroyed() {
        for (WebViewListener listener : listeners) {
            listener.onPageDestroyed();
        }
        ListenerRegistry.unregister(this);
    }

    @Override
    public void onPageStarted(BridgeWebView view, String url) {
        for (WebViewListener listener : listeners) {
            listener.onPageStarted(view, url);
        }
    }

    @Override
    public void onUrlStarted(String url) {
        for (WebViewListener listener : listeners) {
            listener.onUrlStarted(url);
        }
    }

    @Override
    public void onUrlChanged(String url) {
        for (WebViewListener listener : listeners) {
            listener.onUrlChanged(url);
        }
    }

    @Override
    public void onUrlFinished(String url) {
        for (WebViewListener listener : listeners) {
            listener.onUrlFinished(url);
        }
    }

    @Override
    public void onReceivedError(BridgeWebView view, int errorCode, String description, String failingUrl) {
        for (WebViewListener listener : listeners) {
            listener.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onInterceptRequest(BridgeWebView view, WebResourceRequest request, WebResourceError error) {
        for (WebViewListener listener : listeners) {
            listener.onInterceptRequest(view, request, error);
        }
    }

    @Override
    public void onLoadingStateChanged(BridgeWebView webView, boolean isLoading) {
        for (WebViewListener listener : listeners) {
            listener.onLoadingStateChanged(webView, isLoading);
        }
    }

    @Override
    public boolean handleUrl(String url) {
        // The first child returning true wins, so list order decides priority; children such as
        // AnchorListener return false to let the URL continue.
        for (WebViewListener listener : listeners) {
            if (listener.handleUrl(url)) {
                return true;
            }
        }
        // A null url makes Uri.parse throw inside these helpers, which catch the exception and
        // return false, so null reaches the empty check below.
        if (handleOinwvUrl(url)) {
            return true;
        }
        if (handleReplaceUrl(url)) {
            return true;
        }
        // Only reached when neither a child nor a flag handled the URL.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // http(s) 链接交给 WebView 自己加载
        if (TextUtils.equals(uri.getScheme(), "http")
                || TextUtils.equals(uri.getScheme(), "https")) {
            return false;
        }
        // 未被处理的 native 链接，记录并提示升级
        if (TextUtils.equals(uri.getScheme(), "solvilix.native.app")) {
            Logger.info("DefaultWebViewListener", "unhandled solvilix.native.app: " + url);
            Toast.makeText(page.getActivity(), "无法处理该操作，请更新APP到最新版本", Toast.LENGTH_SHORT).show();
            return true;
        }
        Logger.info("DefaultWebViewListener", "unhandled url: " + url);
        // 默认调用系统 Intent 处理
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // A missing handler for the scheme is only logged; the URL still counts as handled.
        try {
            page.getActivity().startActivity(intent);
        } catch (Exception e) {
            Logger.error("DefaultWebViewListener", "unhandled url: " + url + " start activity failed. msg: " + e.getMessage());
        }
        return true;
    }

    /**
     * 处理 bay_oinwv_replace=true 的链接：加载链接，若打开了新的 WebView 页则延迟关闭当前 Activity
     *
     * @param url 必须是bay_oinwv_replace=true
     * @return 处理是否完成
     */
    private boolean handleReplaceUrl(String url) {
        String replaceFlag = null;
        try {
            Uri uri = Uri.parse(url);
            replaceFlag = uri.getQueryParameter("bay_oinwv_replace");
        } catch (Exception e) {
            Logger.error("DefaultWebViewListener", "Uri parse exception." + url + " " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // A present flag that does not parse as true (case-insensitive) returns false, so the URL
        // continues to the scheme checks.
        if (replaceFlag == null) {
            return false;
        }
        // Example: if the web view already has content, loadWhenReady starts a new activity and
        // launchCount goes from 0 to 1, so this activity finishes 500 ms later. If the page is
        // blank and still blank after 200 ms, the URL loads in place, launchCount stays 0, and
        // nothing is finished.
        if (Boolean.parseBoolean(replaceFlag)) {
            final int launchesBefore = launchCount;
            loadWhenReady(url);
            page.getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 500 ms delay outlasts the 200 ms wait in loadWhenReady, so a launch
                        // from the delayed branch is also seen here.
                        if (page == null || launchCount == launchesBefore) {
                            return;
                        }
                        Activity activity = page.getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.finish();
                    } catch (Throwable throwable) {
                        // 关闭页面失败时忽略
                    }
                }
            }, 500);
            return true;
        }
        return false;
    }

    private boolean handleOinwvUrl(String url) {
        String oinwvFlag = null;
        try {
            Uri uri = Uri.parse(url);
            oinwvFlag = uri.getQueryParameter("bay_is_oinwv");
        } catch (Exception e) {
            Logger.error("DefaultWebViewListener", "Uri parse exception." + url + " " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if (oinwvFlag == null) {
            return false;
        }
        // Unlike the replace path, the current activity is kept whether the URL loads in place or
        // in a new activity.
        if (Boolean.parseBoolean(oinwvFlag)) {
            loadWhenReady(url);
            return true;
        }
        return false;
    }

    private WebViewListener createListener(Class<? extends WebViewListener> clazz, ActivityHost page) {
        if (clazz == null) {
            return null;
        }
        try {
            // setAccessible lets protected constructors, such as those of the listeners in this
            // package, be called; any failure, including a missing ActivityHost constructor, is
            // wrapped in WebViewHandlerException and escapes the constructor.
            Constructor<? extends WebViewListener> constructor = clazz.getDeclaredConstructor(ActivityHost.class);
            constructor.setAccessible(true);
            return constructor.newInstance(page);
        } catch (Throwable t) {
            throw new WebViewHandlerException("create " + clazz.getCanonicalName() + "'s instance failed!", t);
        }
    }

    /**
     * 通过重新构造 Intent 打开新一层 WebView 页
     */
    private void launchWebViewActivity(String url) {
        // The new activity is given this listener's runtime class, so a subclass stays in effect
        // on the next page.
        WebViewIntentBuilder iBuilder = new WebViewIntentBuilder(page.getActivity()).setListener(this.getClass());
        try {
            Uri uri = Uri.parse(url);
            String ua = uri.getQueryParameter("appended_ua");
            // An appended_ua value is moved from the URL into the new page's user agent, and the
            // URL is rebuilt by UriUtils.removeQueryParameter for that key; a parse failure leaves
            // the URL unchanged.
            if (!TextUtils.isEmpty(ua)) {
                iBuilder.appendUserAgent(ua);
                Uri.encode(ua);
                url = UriUtils.removeQueryParameter(uri, "appended_ua").toString();
            }
        } catch (Exception e) {
            Logger.error("DefaultWebViewListener", "Uri parse exception." + url + " " + e.getMessage());
            e.printStackTrace();
        }
        iBuilder.setUrl(url);
        this.configureIntent(iBuilder);
        page.getActivity().startActivity(iBuilder.build());
        // Incremented only after startActivity returns; the delayed check in handleReplaceUrl
        // reads it.
        launchCount++;
    }

    /**
     * 定制新的 Activity 启动参数
     */
    @CallSuper
    protected void configureIntent(@NonNull WebViewIntentBuilder builder) {

    }

    /**
     * Listener 列表创建完成的回调
     */
    protected void onListenersCreated(List<WebViewListener> handlers) {

    }

    /**
     * Returns a fresh copy of the shared list, so a subclass can add, remove or reorder classes
     * for its own pages without touching other instances.
     */
    protected List<Class<? extends WebViewListener>> getListenerClasses() {
        List<Class<? extends WebViewListener>> list = new ArrayList<>();
        if (listenerClasses != null) {
            list.addAll(listenerClasses);
        }
        return list;
    }

    /**
     * 加载Url：内容高度为0时延迟200ms再判断，仍为0则在当前webview中加载，否则打开新的 WebView 页
     *
     * @param url 需要加载的链接
     */
    protected void loadWhenReady(String url) {
        // Needs the webView from onPageCreated. A content height of 0 or less is treated as a
        // blank page: if the page has content after 200 ms it gets a new activity, otherwise the
        // URL loads in place over the blank page.
        int contentHeight = webView.getContentHeight();
        if (contentHeight <= 0) {
            webView.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (webView == null) {
                        return;
                    }
                    if (webView.getContentHeight() > 0) {
                        launchWebViewActivity(url);
                    } else {
                        webView.loadUrl(url);
                    }
                }
            }, 200);
        } else {
            launchWebViewActivity(url);
        }
    }

}
