/*
 * Sends one tracking event for each refresh-button action: shown, hidden or clicked. Each event
 * carries the page URL under "url", with null sent as an empty string. The three methods differ
 * only in the event name. Exceptions from the tracker are printed and not rethrown, so a failed
 * event does not reach the WebView code calling these methods.
 */
package com.solvilix.core.apm.webview.blankchecker

import tracking.Event
import tracking.EventTracker

/**
 * WebView刷新按钮打点工具类
 * 用于统计刷新按钮的显示、隐藏和点击情况
 */
object WebViewRefreshLogger {

    /**
     * 记录刷新按钮显示事件
     */
    @JvmStatic
    fun logShowRefresh(url: String?) {
        try {
            EventTracker.getInstance()
                .event("arch-wv_show_refresh")
                .put("url", url ?: "")
                .send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 记录刷新按钮隐藏事件
     */
    @JvmStatic
    fun logHideRefresh(url: String?) {
        try {
            EventTracker.getInstance()
                .event("arch-wv_hide_refresh")
                .put("url", url ?: "")
                .send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 记录刷新按钮点击事件
     */
    @JvmStatic
    fun logClickRefresh(url: String?) {
        try {
            EventTracker.getInstance()
                .event("arch-wv_click_refresh")
                .put("url", url ?: "")
                .send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
