/*
 * Records one metric trace per web page, with spans for init, preload and load, tagged with web
 * view type, network state, URL and status. External callers start and end the init and preload
 * spans. The listener drives the rest: page start records the URL, ends preload and starts load.
 * Each resource adds a child of the load span, legacy errors set the status, and page finish
 * closes everything with finishTrace.
 */
package com.solvilix.biz.web

import android.content.Context
import app.webview.api.BridgeWebView
import com.solvilix.lib.runtime.service.network.NetWorkMonitor
import metrics.MetricTimer
import app.webview.WebViewFactory
import websupport.UrlInterceptor

class WebViewTracer(private val context: Context) {

    /**
     * Each span stays null until its start method runs; the matching end call does nothing before
     * then.
     */
    private var initSpan: MetricTimer.Span? = null
    private var preloadSpan: MetricTimer.Span? = null
    private var loadSpan: MetricTimer.Span? = null
    /**
     * Stays 0 unless a legacy error is reported; the last reported code wins.
     */
    private var status = 0

    private val trace = MetricTimer(TRACE_NAME, ENTITY)

    init {
        // These tags are fixed at construction; the network status is read once, and a null status
        // gives null tag values.
        trace.addTag(TAG_WEBVIEW_TYPE, WebViewFactory.getInstance().plugin.javaClass.name)
        val networkStatus = NetWorkMonitor.getInstance().networkStatus
        trace.addTag(TAG_NETWORK_TYPE, networkStatus?.type)
        trace.addTag(TAG_NETWORK_STRENGTH, networkStatus?.let { "${it.strength}" })
    }

    private fun addExtraParams() {
        // No tags are added when the plugin has no web view or no extra params.
        val extraParams = WebViewFactory.getInstance().plugin.webView?.extraParams ?: return
        for ((key, value) in extraParams) {
            trace.addTag(key, value)
        }
    }

    fun endInitSpan() {
        initSpan?.end()
    }

    /**
     * The load span is ended and the tags are added before finish(), so they land in this trace.
     */
    fun finishTrace() {
        loadSpan?.end()
        trace.addTag(TAG_WEBVIEW_STATUS, "$status")
        addExtraParams()
        trace.finish()
    }

    fun endPreloadSpan() {
        preloadSpan?.end()
    }

    fun updateStatus(code: Int) {
        status = code
    }

    fun traceResource(url: String?) {
        loadSpan?.startChild("$SUB_RESOURCE$url")?.end()
    }

    fun recordUrl(url: String?) {
        trace.addTag(TAG_WEBVIEW_URL, url?.split("?")?.get(0) ?: "EMPTY_URL")
    }

    fun startInitSpan() {
        initSpan = trace.startSpan(NAME_WEBVIEW_INIT)
    }

    fun startLoadSpan() {
        loadSpan = trace.startSpan(NAME_WEBVIEW_LOAD)
    }

    fun startPreloadSpan() {
        preloadSpan = trace.startSpan(NAME_WEBVIEW_PRELOAD)
    }

    /**
     * Must be attached to the web view to drive the trace; canHandleUrl returns false, so it only
     * observes URLs and never claims them.
     */
    val listener: BridgeWebView.PageLoadListener = object : UrlInterceptor() {
        override fun onResourceLoading(view: BridgeWebView?, url: String?) {
            traceResource(url)
        }

        override fun onReceivedLegacyError(
            view: BridgeWebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            updateStatus(errorCode)
        }

        override fun onPageFinished(url: String?) {
            finishTrace()
        }

        override fun onPageStarted(url: String?) {
            recordUrl(url)
            // The preload span ends at the first page start, so it covers the time before loading
            // begins.
            endPreloadSpan()
            startLoadSpan()
        }

        override fun canHandleUrl(url: String?): Boolean {
            return false
        }
    }

    companion object {
        private const val TRACE_NAME = "webview_trace"
        private const val NAME_WEBVIEW_INIT = "webview_init"
        private const val NAME_WEBVIEW_PRELOAD = "webview_preload"
        private const val NAME_WEBVIEW_LOAD = "webview_load"
        private const val ENTITY = "webview"
        private const val SUB_RESOURCE = "[webview_load_resource]"
        private const val TAG_WEBVIEW_STATUS = "webview_status"
        private const val TAG_WEBVIEW_URL = "webview_url"
        private const val TAG_WEBVIEW_TYPE = "webview_type"
        private const val TAG_NETWORK_TYPE = "network_type"
        private const val TAG_NETWORK_STRENGTH = "network_strength"
    }
}
