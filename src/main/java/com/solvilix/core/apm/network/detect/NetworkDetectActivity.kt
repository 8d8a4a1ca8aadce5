/*
 * Runs a network diagnosis screen: a list of probe targets, a start button, and buttons to copy or
 * report the result. startDetect resets the list through initData, then launches NetworkDetector
 * on the main scope. Its callbacks hop to the UI thread, reset a row when its request starts and
 * fill in the time or error when it ends. Once one RequestInfo per probe URL has arrived,
 * showResult serializes them with the current network status to JSON, and that JSON is tracked as
 * an event if any request failed. The detectRun counter ties each callback to the run that started
 * it.
 */
package com.solvilix.core.apm.network.detect

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import logging.Logger

import com.google.gson.GsonBuilder
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.solvilix.biz.common.BizActivity
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener.DetectCallback
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener.RequestInfo
import com.solvilix.lib.runtime.service.network.NetWorkMonitor
import com.solvilix.lib.runtime.service.network.NetWorkMonitor.NetworkStatus

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import resources.R

import tracking.Event
import tracking.EventTracker

class NetworkDetectActivity : BizActivity() {

    /**
     * Results of the current run in arrival order, cleared by initData and read by the feedback
     * text, the error check and the JSON result.
     */
    private val requestInfos = ArrayList<RequestInfo>()
    /**
     * Pretty-printed JSON of the last completed run, empty until showResult has run, so copying
     * earlier puts empty text on the clipboard.
     */
    private var resultText = ""
    /**
     * Main-thread scope for detection runs, cancelled in onDestroy.
     */
    private val detectScope = MainScope()
    /**
     * Each start bumps this counter and each callback keeps its own run's value, so results from
     * an earlier run that is still in flight are dropped instead of mixed into the new list.
     */
    private var detectRun = 0

    @Keep
    data class DetectResult(
        val domainResults: List<RequestInfo>,
        val networkInfo: NetworkStatus?
    )

    private fun copyToClipboard(text: String, message: String = "复制成功") {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("detect_result", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    @SensorsDataInstrumented
    private fun onStartDetectClick(view: View) {
        startDetect()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onFeedbackClick(view: View) {
        // 复制请求信息到剪贴板
        val simpleRequestInfos = requestInfos.joinToString(separator = "\n") { info ->
            if (info.errorInfo != null) {
                UrlUtils.simplifyUrl(info.url) + " : 请求失败"
            } else {
                UrlUtils.simplifyUrl(info.url) + " : ${info.callEndTime - info.callStartTime}"
            }
        }
        copyToClipboard(simpleRequestInfos, message = "复制成功，可直接粘贴到反馈页面")
        // The clipboard is filled before the feedback page opens, so the text is ready to paste
        // there.
        startActivity(Intent(this, TxcWebPageActivity::class.java))
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onCopyResultClick(view: View) {
        copyToClipboard(resultText)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    // 网络请求是否有失败结果
    private fun hasRequestErrors(): Boolean {
        // Returns on the first failed request; an empty list yields false.
        for (info in requestInfos) {
            if (info.errorInfo != null) {
                return true
            }
        }
        return false
    }

    private fun showResult() {
        // The network status is read when the last result arrives, not when the run started.
        val detectResult = DetectResult(requestInfos, NetWorkMonitor.getInstance().networkStatus)
        val gson = GsonBuilder()
            .setPrettyPrinting()
            .create()
        resultText = gson.toJson(detectResult)
        findViewById<TextView>(R.id.btn_copy_result).visibility = View.VISIBLE
        // The feedback button and the error event appear only when at least one request failed; a
        // fully successful run only offers copying.
        if (hasRequestErrors()) {
            // 提供反馈按钮
            findViewById<TextView>(R.id.btn_txc).visibility = View.VISIBLE
            EventTracker.getInstance()
                .event("arch-network_detect_error")
                .put("detectResults", resultText)
                .send()
        }
        Logger.d("NETWORK_DETECT", resultText)
    }

    private fun startDetect() {
        initData()
        // This pre-increment makes the run's number equal detectRun, and any later start makes
        // this run stale.
        val run = ++detectRun
        detectScope.launch {
            NetworkDetector(this@NetworkDetectActivity).detect(object : DetectCallback {

                override fun onRequestCompleted(info: RequestInfo) {
                    // The callback runs on the request's worker thread, so the list and views are
                    // only touched through runOnUiThread.
                    runOnUiThread {
                        if (run == detectRun) {
                            requestInfos.add(info)
                            updateResultItem(this@NetworkDetectActivity, info)
                        }
                    }
                }

                override fun onRequestStarted(url: String) {
                    runOnUiThread {
                        if (run == detectRun) {
                            resetResultItem(this@NetworkDetectActivity, url)
                        }
                    }
                }

                /**
                 * 查找请求对应的列表项，更新结果
                 */
                private fun updateResultItem(activity: NetworkDetectActivity, info: RequestInfo) {
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.detect_recycler_view)
                    val adapter = recyclerView.adapter as NetworkDetectAdapter
                    val url = com.solvilix.core.apm.network.detect.UrlUtils.simplifyUrl(info.url)
                    // Rows are matched by simplified URL, so a result with no matching row still
                    // counts toward completion but updates nothing, and if two probes simplify
                    // alike only the first row changes.
                    val item = adapter.items.firstOrNull { it.url == url }
                    item?.let {
                        if (info.errorInfo != null) {
                            it.error = info.errorInfo.errorMessage
                        } else {
                            it.costTime = info.callEndTime - info.callStartTime
                        }
                        adapter.notifyDataSetChanged()
                    }
                    // 请求结果完全返回才显示结果
                    if (activity.requestInfos.size == NetworkDetector.urls.size) {
                        showResult()
                    }
                }

                private fun resetResultItem(activity: NetworkDetectActivity, url: String) {
                    val recyclerView = activity.findViewById<RecyclerView>(R.id.detect_recycler_view)
                    val adapter = recyclerView.adapter as NetworkDetectAdapter
                    val u = com.solvilix.core.apm.network.detect.UrlUtils.simplifyUrl(url)
                    val item = adapter.items.firstOrNull { it.url == u }
                    // The row is cleared before its request runs, and the list is refreshed even
                    // when no row matched.
                    item?.reset()
                    adapter.notifyDataSetChanged()
                }
            })
        }
    }

    private fun initData() {
        // Clearing before the run is launched keeps the completion count in updateResultItem free
        // of the previous run's results.
        requestInfos.clear()
        findViewById<TextView>(R.id.btn_copy_result).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.btn_txc).visibility = View.INVISIBLE

        val recyclerView = findViewById<RecyclerView>(R.id.detect_recycler_view)
        val adapter = recyclerView.adapter as NetworkDetectAdapter
        // Rows come from probeUrls, the same list the detector requests, so after simplification
        // they match the URLs in the callbacks.
        val items = NetworkDetector(this).probeUrls.map {
            NetworkDetectAdapter.Item(UrlUtils.simplifyUrl(it), "等待检测")
        }
        adapter.items = items
    }

    private fun initView() {
        val recyclerView = findViewById<RecyclerView>(R.id.detect_recycler_view)
        // The adapter must be set before initData, which casts it to NetworkDetectAdapter.
        recyclerView.adapter = NetworkDetectAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        initData()
        findViewById<Button>(R.id.btn_start_detect).setOnClickListener {
            onStartDetectClick(it)
        }
        findViewById<Button>(R.id.btn_txc).setOnClickListener {
            onFeedbackClick(it)
        }
        findViewById<Button>(R.id.btn_copy_result).setOnClickListener {
            onCopyResultClick(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.biz_core_activity_network_detect)
        initView()
    }

    override fun onDestroy() {
        // Cancelling ends the loop in detect at its next suspension, but a blocking request
        // already in progress runs to its end.
        detectScope.cancel()
        super.onDestroy()
    }
}
