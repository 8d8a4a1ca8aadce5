/*
 * Switches the window's FLAG_KEEP_SCREEN_ON on and off through the enable and disable bridge URLs,
 * and clears it when the page is destroyed so the flag does not outlast the page. Both toggles
 * check the host, the activity and the window first, and only log on failure.
 */
package com.solvilix.biz.web.handler;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import app.webview.api.BridgeWebView;

import logging.Logger;

import java.util.regex.Pattern;

/**
 * 保持屏幕常亮监听器
 * 处理WebView中keep_screen_on的enable和disable事件
 */
public class ScreenKeepOnListener extends WebViewListenerAdapter {

    /**
     * Dots are escaped and only the prefix is anchored, so ".../keep_screen_on/enable?x=1" still
     * matches.
     */
    private static final Pattern enablePattern = Pattern.compile("^solvilix\\.native\\.app://webview/keep_screen_on/enable");
    private static final Pattern disablePattern = Pattern.compile("^solvilix\\.native\\.app://webview/keep_screen_on/disable");

    /**
     * @param host 宿主，见 {@link ActivityHost}
     */
    protected ScreenKeepOnListener(ActivityHost host) {
        super(host);
    }

    @Override
    public boolean canHandleUrl(String url) {
        // A null URL is rejected here because Pattern.matcher would throw on it.
        if (url == null) {
            return false;
        }

        return enablePattern.matcher(url).find() ||
                disablePattern.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
    }

    @Override
    public void onPageDestroyed() {
        // 在页面销毁时关闭屏幕常亮
        disableKeepScreenOn();
        super.onPageDestroyed();
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        if (url == null) {
            return false;
        }

        // The two prefixes differ in their last segment, so a URL matches at most one branch.
        if (enablePattern.matcher(url).find()) {
            enableKeepScreenOn();
            return true;
        } else if (disablePattern.matcher(url).find()) {
            disableKeepScreenOn();
            return true;
        }

        return false;
    }

    /**
     * 启用屏幕常亮
     */
    private void enableKeepScreenOn() {
        // Any Throwable is caught and logged, so handleUrl still returns true when the flag could
        // not be set.
        try {
            if (host != null && host.getActivity() != null) {
                Window window = host.getActivity().getWindow();
                if (window != null) {
                    // 添加FLAG_KEEP_SCREEN_ON，保持屏幕常亮
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Logger.debug("ScreenKeepOnListener", "Screen keep on enabled");
                }
            }
        } catch (Throwable t) {
            Logger.error("ScreenKeepOnListener", "Failed to enable keep screen on: " + t.getMessage());
        }
    }

    /**
     * 禁用屏幕常亮
     */
    private void disableKeepScreenOn() {
        try {
            if (host != null && host.getActivity() != null) {
                Window window = host.getActivity().getWindow();
                if (window != null) {
                    // 清除FLAG_KEEP_SCREEN_ON，恢复默认的自动熄屏
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    Logger.debug("ScreenKeepOnListener", "Screen keep on disabled");
                }
            }
        } catch (Throwable t) {
            Logger.error("ScreenKeepOnListener", "Failed to disable keep screen on: " + t.getMessage());
        }
    }
}
