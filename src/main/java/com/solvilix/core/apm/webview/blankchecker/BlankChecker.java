/*
 * Decides synchronously, on the UI thread, whether a web view's rendered content is blank. It
 * scrolls through the content screen by screen and asks VerticalLineChecker about each region.
 * check skips an unsized view, times the work and reports the boolean to a callback; any throwable
 * goes to Sentry instead of the callback. isBlank temporarily hides a progress bar, scrolls to the
 * top and disables scroll bars so only page pixels are tested, then restores all of these in a
 * finally block.
 */
package com.solvilix.core.apm.webview.blankchecker;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewProgressBar;

import app.monitor.SentryReporter;
import app.webview.api.BridgeWebView;

public class BlankChecker {

    /**
     * Gates the timing and URL logs in check.
     */
    private static boolean debugEnabled = false;

    public interface ResultCallback {
        void onResult(boolean blank);
    }

    @UiThread
    public static void check(BridgeWebView webView, String url, ResultCallback callback) {
        View rawWebView = webView.getRawWebView();
        // A view without a laid-out size is skipped, and the callback is not called at all.
        if (rawWebView == null || rawWebView.getWidth() <= 0 || rawWebView.getHeight() <= 0) {
            Log.d("BlankChecker", "ignore");
            return;
        }
        try {
            if (debugEnabled) {
                Log.d("BlankChecker", "start check: " + webView.getUrl());
            }

            long start = SystemClock.uptimeMillis();
            boolean res = isBlank(webView);
            long used = SystemClock.uptimeMillis() - start;
            if (debugEnabled) {
                Log.d("BlankChecker", "used: " + used + " " + res + " " + webView.getUrl());
            }

            if (callback != null) {
                callback.onResult(res);
            }
        } catch (Throwable e) {

            // On failure the callback is skipped too, so callers get no result rather than a false
            // one.
            SentryReporter.captureException(e, "BlankChecker");
        }
    }

    private static boolean isBlank(BridgeWebView webView) {
        View rawWebView = webView.getRawWebView();

        int height = rawWebView.getHeight();
        // Content height is scaled from CSS pixels to view pixels so it can be compared with the
        // view's own height.
        int contentHeight = (int) (webView.getContentHeight() * webView.getScale());

        int width = rawWebView.getWidth();
        // Views or content under 64 px are treated as not blank.
        if (width < 64 || contentHeight < 64) {
            return false;
        }

        View toHide = null;
        // Searches for a WebViewProgressBar child only when the wrapper is a ProgressBayWebView
        // whose view is a ViewGroup. Hiding the bar keeps it from counting as content.
        for (int i = 0; webView instanceof ProgressBayWebView && webView.getView() instanceof ViewGroup && i < ((ViewGroup) webView.getView()).getChildCount(); i++) {
            View child = ((ViewGroup) webView.getView()).getChildAt(i);
            if (child instanceof WebViewProgressBar) {
                toHide = child;
                break;
            }
        }
        int toHideVisibility = View.VISIBLE;
        if (toHide != null) {
            toHideVisibility = toHide.getVisibility();
            toHide.setVisibility(View.GONE);
        }
        int scrollY = webView.getWebScrollY();
        rawWebView.scrollTo(0, 0);
        boolean vb = rawWebView.isVerticalScrollBarEnabled();
        rawWebView.setVerticalScrollBarEnabled(false);
        boolean hb = rawWebView.isHorizontalScrollBarEnabled();
        rawWebView.setHorizontalScrollBarEnabled(false);

        // 逐屏滚动检测，检测结束后恢复滚动位置、滚动条与进度条
        int minBottom = height;
        try {
            // Example with height 1000 and contentHeight 2500: the first region is y 0 to 1000.
            // Then scrollBy 1000 gives y 1000 to 2000, and scrollBy 500 gives y 2000 to 2500. y
            // then reaches 2500, so the loop ends and the view counts as blank.
            for (int y = 0; y < contentHeight && minBottom > 0; ) {
                if (VerticalLineChecker.isBlankRegion(rawWebView, 0, y, width, minBottom)) {
                    int scrollBy = Math.min(contentHeight - minBottom, height);
                    y = minBottom;
                    minBottom += scrollBy;
                    rawWebView.scrollBy(0, scrollBy);
                } else {
                    // The first region with content ends the scan as not blank; the finally block
                    // still restores state.
                    return false;
                }
            }
        } finally {
            // Runs on both exits, restoring the saved scroll offset, the scroll bars and the bar's
            // prior visibility.
            rawWebView.scrollTo(0, scrollY);
            rawWebView.setVerticalScrollBarEnabled(vb);
            rawWebView.setHorizontalScrollBarEnabled(hb);
            if (toHide != null) {
                toHide.setVisibility(toHideVisibility);
            }
        }

        return true;
    }

    public static boolean isDebug() {
        return debugEnabled;
    }

    public static String getVersion() {
        // Sent with listener results in both callback forms.
        return "v4";
    }
}
