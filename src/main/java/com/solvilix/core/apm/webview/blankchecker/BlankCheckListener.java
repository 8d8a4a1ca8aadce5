/*
 * Watches a web page for a blank render and, when the page URL opts in, reports the outcome and
 * can show a refresh overlay. onPageCreated captures the BridgeWebView and records console errors.
 * onUrlChanged resets the error text, schedules a check 5 seconds later when the bay_wvbc flag is
 * true, and prepares the overlay when bay_wvbc_refresh is true. Load errors collect in
 * blankUrlError until the next URL change. The delayed runnable hands the collected strings to
 * EnhancedBlankChecker, whose result drives the callback and the overlay; onPageDestroyed cancels
 * the pending check and detaches the overlay.
 */
package com.solvilix.core.apm.webview.blankchecker;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;
import android.webkit.ConsoleMessage;

import app.activity.lifecycle.ActivityHost;
import app.res3.IdRes2;
import app.res3.LayoutIds;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceError;
import app.webview.api.WebResourceRequest;

public class BlankCheckListener extends WebViewListenerAdapter {

    /**
     * Older result form that carries the plain error strings.
     */
    public interface Callback {
        void onResult(String version, String url, String blankUrlError, String consoleError, String renderGoneReason);
    }

    /**
     * Receives the full BlankCheckResult; when the registered callback implements this, this class
     * does not call onResult.
     */
    public interface DetailedCallback extends Callback {
        void onDetailedResult(String version, BlankCheckResult detailedResult);
    }

    /**
     * Static, so every listener instance shares one callback, and each set replaces the earlier
     * one.
     */
    private static Callback callback;

    public static void setCallback(Callback c) {
        callback = c;
    }

    //webview加载失败信息
    private String blankUrlError = "healthy";

    //web console 报错
    private String consoleError = "healthy";
    //webapp 被系统杀死
    private String renderGoneReason = "healthy";

    private BridgeWebView webView;
    /**
     * Reads webView and the error fields when it runs, so they reflect what happened during the
     * delay.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // 使用增强版检测
            EnhancedBlankChecker.INSTANCE.checkBlank(webView, blankUrlError, consoleError, renderGoneReason, result -> {
                // 首次检查回调
                if (isFirstCheck(result) && callback != null) {
                    // A callback fires only when the result reports a first blank; non-blank
                    // results reach no callback.
                    if (callback instanceof DetailedCallback) {
                        // 新版回调
                        ((DetailedCallback) callback).onDetailedResult(BlankChecker.getVersion(), result);
                    } else {
                        // 旧版回调
                        callback.onResult(BlankChecker.getVersion(), webView.getUrl(), blankUrlError, consoleError, renderGoneReason);
                    }
                }

                // 更新刷新按钮显示/隐藏逻辑
                if (refreshRequested) {
                    // The overlay changes only when the current URL asked for it: a first blank
                    // shows it, anything else hides it.
                    if (result.isFirstBlank()) {
                        // 首次检查确认白屏，显示刷新按钮
                        showRefreshButton();
                    } else {
                        // 未白屏，隐藏刷新按钮
                        hideRefreshButton();
                    }
                }
            });
        }
    };
    /**
     * Created lazily on the main looper, so the check always runs on the UI thread.
     */
    private Handler handler;

    private View refreshOverlay;
    /**
     * Reassigned from the bay_wvbc_refresh query flag on every URL change.
     */
    private boolean refreshRequested = false;

    public BlankCheckListener(ActivityHost a) {
        super(a);
    }

    private void showRefreshButton() {
        // Acts only on a hidden-to-visible change, so repeated blank results log one show. It also
        // resets the overlay to the icon state, undoing the spinner that a click sets.
        if (refreshOverlay != null && refreshOverlay.getVisibility() != View.VISIBLE) {
            ImageView refreshIcon = refreshOverlay.findViewById(IdRes2.iv_refresh_icon);
            ProgressBar progressBar = refreshOverlay.findViewById(IdRes2.progress_blank_refresh);
            if (refreshIcon != null) {
                refreshIcon.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            refreshOverlay.setVisibility(View.VISIBLE);

            // 记录显示刷新按钮
            WebViewRefreshLogger.logShowRefresh(webView.getUrl());
        }
    }

    @Override
    public boolean canHandleUrl(String s) {
        // Returns false so this listener never claims URL handling.
        return false;
    }

    @Override
    public void onPageCreated(BridgeWebView v, @Nullable Bundle p1) {
        super.onPageCreated(v, p1);
        webView = v;
        webView.setConsoleLogListener(new BridgeWebView.ConsoleLogListener() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR-level messages are kept, and each one replaces the last, so the
                // latest error is the one reported.
                if (consoleMessage != null && consoleMessage.messageLevel().equals(ConsoleMessage.MessageLevel.ERROR)) {
                    consoleError = consoleMessage.message();
                }
                return false;
            }
        });
    }

    private void scheduleBlankCheck() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Removing first means a newer URL change restarts the 5000 ms wait instead of queuing a
        // second check.
        handler.removeCallbacks(checkRunnable);
        handler.postDelayed(checkRunnable, 5000);
    }

    @Override
    public void onPageDestroyed() {
        if (handler != null) {
            handler.removeCallbacks(checkRunnable);
        }

        // The pending check is cancelled before the overlay goes, so no queued check runs for a
        // page being destroyed.
        removeRefreshButton();
        super.onPageDestroyed();
    }

    private void createRefreshButton() {
        try {
            // The overlay is added next to the web view in its parent. If there is no parent yet,
            // no overlay is created, and a later URL change with the refresh flag tries again.
            ViewGroup parentView = (ViewGroup) webView.getView().getParent();
            if (parentView == null) {
                return;
            }

            LayoutInflater inflater = LayoutInflater.from(host.getActivity());
            // Inflated without a root, so the MATCH_PARENT FrameLayout params are set by hand
            // before adding.
            refreshOverlay = inflater.inflate(LayoutIds.biz_core_layout_webview_refresh_button, null, false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            refreshOverlay.setLayoutParams(params);
            parentView.addView(refreshOverlay);

            View refreshButton = refreshOverlay.findViewById(IdRes2.btn_blank_refresh);
            ImageView refreshIcon = refreshOverlay.findViewById(IdRes2.iv_refresh_icon);
            ProgressBar progressBar = refreshOverlay.findViewById(IdRes2.progress_blank_refresh);

            // A click logs, swaps the icon for a spinner and reloads; the spinner stays until
            // showRefreshButton runs again.
            refreshButton.setOnClickListener(v -> {
                // 记录点击刷新
                WebViewRefreshLogger.logClickRefresh(webView.getUrl());

                // 切换显示状态
                if (refreshIcon != null) {
                    refreshIcon.setVisibility(View.GONE);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                webView.refresh();
            });

            // 初始隐藏
            refreshOverlay.setVisibility(View.GONE);

        } catch (Exception e) {
            // Any failure is printed and swallowed so page setup continues.
            e.printStackTrace();
        }
    }

    private void hideRefreshButton() {
        // Mirrors showRefreshButton: it acts and logs only on a visible-to-gone change.
        if (refreshOverlay != null && refreshOverlay.getVisibility() == View.VISIBLE) {
            refreshOverlay.setVisibility(View.GONE);

            WebViewRefreshLogger.logHideRefresh(webView.getUrl());
        }
    }

    private void removeRefreshButton() {
        try {
            if (refreshOverlay == null) {
                return;
            }

            ViewGroup parentView = (ViewGroup) refreshOverlay.getParent();
            if (parentView != null) {
                parentView.removeView(refreshOverlay);
            }
            // Clearing the field lets onUrlChanged inflate a fresh overlay for a later page.
            refreshOverlay = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUrlChanged(String url) {
        super.onUrlChanged(url);
        blankUrlError = "healthy";
        consoleError = "healthy";
        // Parsing or overlay errors are swallowed so they do not propagate out of onUrlChanged.
        try {
            Uri uri = Uri.parse(url);
            // Example: ?bay_wvbc=true schedules a check; with Android's Uri, a value of false or 0
            // reads as false.
            if (uri.getBooleanQueryParameter("bay_wvbc", false)) {
                scheduleBlankCheck();
            }

            // Reassigned on every URL change. A URL without the flag stops later results from
            // touching the overlay, but an overlay already shown stays visible.
            refreshRequested = uri.getBooleanQueryParameter("bay_wvbc_refresh", false);
            if (refreshRequested) {
                if (refreshOverlay == null) {
                    createRefreshButton();
                }
                // Hides any overlay left from the previous page until the new check decides.
                hideRefreshButton();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onReceivedError(BridgeWebView v, int errorCode, String description, String failingUrl) {
        super.onReceivedError(v, errorCode, description, failingUrl);
        // The latest description wins and stays until the next onUrlChanged resets it.
        blankUrlError =  description;
    }

    @Override
    public void onInterceptRequest(BridgeWebView v, WebResourceRequest request, WebResourceError error) {
        super.onInterceptRequest(v, request, error);
        // Only intercepted requests with an error that has a description overwrite the load error.
        if(error != null && error.getDescription()!=null){
            blankUrlError = error.getDescription().toString();
        }
    }

    @Override
    public void onLoadingStateChanged(BridgeWebView v, boolean isLoading) {
        super.onLoadingStateChanged(v, isLoading);
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        return super.handleUrl(url);
    }

    /**
     * 首次检查，成功 or 失败
     *
     * @param result 最后一次检测结果
     */
    private boolean isFirstCheck(BlankCheckResult result) {
        // Delegates to the result's first-blank flag; result must be non-null.
        return result.isFirstBlank();
    }
}
