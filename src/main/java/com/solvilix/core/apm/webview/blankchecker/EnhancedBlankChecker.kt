/*
 * Runs a two-stage blank-screen check on a BridgeWebView and reports one combined BlankCheckResult
 * on the main thread. checkBlank creates a fresh CheckCoordinator for each call, and that object
 * holds all state for the run. If the first BlankChecker pass is not blank, the result is
 * delivered at once. If it is blank, three things start together: a screenshot capture and upload,
 * a network detection on the IO dispatcher, and a second check 5 seconds later, which takes its
 * own screenshot. Count-down latches and atomic flags make sure the callback fires once, after
 * every step has finished or timed out.
 */
package com.solvilix.core.apm.webview.blankchecker

import abtest.AbTestClient
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import androidx.annotation.MainThread
import androidx.annotation.UiThread
import com.solvilix.core.apm.network.detect.NetworkDetector
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.webview.api.BridgeWebView

/**
 * 增强版 WebView 白屏检测器
 *
 * 在原有白屏检测基础上扩展：
 * 1. 首次检测为白屏时，截取第一张屏幕截图
 * 2. 首次检测为白屏时，并发执行网络检测
 * 3. 5秒后执行第二次白屏检测
 * 4. 返回详细的检测结果
 */
object EnhancedBlankChecker {

    private const val TAG = "EnhancedBlankChecker"

    // 配置参数
    private const val SECOND_CHECK_DELAY_MS = 5000L // 5秒后再次检测

    /**
     * 执行增强版白屏检测
     *
     * 流程：
     * 1. 首次白屏检测
     * 2. 如果首次白屏检测结果为白屏，捕获首次截图，开始网络检测，5秒后执行第二次检测并捕获第二次截图
     * 3. 如果首次白屏检测结果不是白屏，直接返回结果
     *
     * @param webView 要检测的 WebView
     * @param extra 白屏检测使用的标签信息，为空时使用 "healthy"
     * @param scene 随结果一起返回的附加信息
     * @param detail 随结果一起返回的附加信息
     * @param callback 检测结果回调（在主线程回调）
     */
    @MainThread
    fun checkBlank(
        webView: BridgeWebView,
        extra: String?,
        scene: String?,
        detail: String?,
        callback: ResultCallback
    ) {
        if (BlankChecker.isDebug()) {
            Logger.debug(TAG, "开始增强白屏检测: ${webView.url}")
        }

        // Taken before the first check, so the total cost logged in deliverResult covers the whole
        // run, including the 5 s delay and every wait.
        val startTime = SystemClock.uptimeMillis()
        // Read once up front, so the result has a non-null url even if the WebView navigates
        // during the run.
        val url = webView.url ?: ""

        // 创建检测协调器
        val coordinator = CheckCoordinator(
            webView = webView,
            url = url,
            extra = extra,
            scene = scene,
            detail = detail,
            callback = callback,
            startTime = startTime
        )

        // The object keeps no mutable state, so each call gets its own coordinator and runs
        // independently of others that are still in flight.
        coordinator.startCheck()
    }

    /**
     * 根据 ABTest 分组判断是否上传白屏截图
     */
    fun isScreenshotUploadEnabled(context: Context): Boolean {
        // Looks up the group under the given key, with "not_upload" as the third argument.
        val group = AbTestClient.getGroup(context, "itygi", "not_upload")
        // Only the exact group "upload" enables uploads; "not_upload" or any other value disables
        // them.
        val upload = TextUtils.equals("upload", group)
        // Logged on every call whether or not debug is on, and each capture calls this once.
        Logger.debug(TAG, "白屏截图上传 ABTest 分组: $group, 是否上传: $upload")
        return upload
    }

    /**
     * 检测协调器，管理整个检测流程
     */
    private class CheckCoordinator(
        private val webView: BridgeWebView,
        private val url: String,
        private val extra: String?,
        private val scene: String?,
        private val detail: String?,
        private val callback: ResultCallback,
        private val startTime: Long
    ) {
        // 检测结果
        private var firstBlank = false
        /**
         * Stays false when the first check is not blank, because the second check only runs on the
         * blank path.
         */
        private var secondBlank = false
        /**
         * Costs stay 0 for steps that never run; for example, a non-blank first check leaves
         * secondCheckCost and networkCost at 0.
         */
        private var firstCheckCost = 0L
        private var secondCheckCost = 0L
        private var networkCost = 0L
        /**
         * Set only by a successful upload callback; otherwise null in the delivered result.
         */
        private var firstSnapshotUrl: String? = null
        private var secondSnapshotUrl: String? = null

        // 主线程Handler
        private val mainHandler = Handler(Looper.getMainLooper())

        // 网络检测与第二次白屏检测的完成计数
        private val completionLatch = CountDownLatch(2)

        // 完成标志
        private val resultReturned = AtomicBoolean(false)
        /**
         * Lets only the first completion signal start the waiting coroutine; resultReturned
         * separately makes sure the result is delivered only once.
         */
        private val allCheckStarted = AtomicBoolean(false)

        // 截图上传完成计数
        private val firstUploadLatch = CountDownLatch(1)
        /**
         * Every capture and upload outcome counts these down: skip, cancel, error, exception,
         * upload success and upload failure. A wait therefore ends early unless a callback never
         * arrives.
         */
        private val secondUploadLatch = CountDownLatch(1)

        // 是否已开始截图（开始后才需要等待上传）
        private val firstSnapshotStarted = AtomicBoolean(false)
        /**
         * Set only when a capture is actually requested. returnFinalResult waits on an upload
         * latch only if its flag is true, so skipped or unreached snapshots add no delay.
         */
        private val secondSnapshotStarted = AtomicBoolean(false)

        // 等待截图上传的最长时间（毫秒）
        private val uploadTimeoutMs = 15000L

        // 网络检测结果
        private val networkResults = mutableListOf<BlankCheckResult.NetworkDetectResult>()

        /**
         * Queries the ABTest group again for each capture instead of caching it on the
         * coordinator.
         */
        private fun shouldUploadScreenshot(context: Context): Boolean {
            return EnhancedBlankChecker.isScreenshotUploadEnabled(context)
        }

        /**
         * 开始检测流程
         */
        @UiThread
        fun startCheck() {
            // Kept local and passed into the callback, so firstCheckCost measures only the time
            // until BlankChecker reports back.
            val checkStart = SystemClock.uptimeMillis()

            // 第一次白屏检测
            BlankChecker.check(webView, extra ?: "healthy") { isBlank ->
                onFirstBlankDone(checkStart, isBlank)
            }
        }

        /**
         * 第一次白屏检测完成
         */
        private fun onFirstBlankDone(checkStart: Long, isBlank: Boolean) {
            firstCheckCost = SystemClock.uptimeMillis() - checkStart
            firstBlank = isBlank

            if (BlankChecker.isDebug()) {
                Logger.debug(TAG, "首次白屏检测完成: isBlank=$isBlank, cost=${firstCheckCost}ms")
            }

            // 如果是白屏，捕获截图并开始网络检测；5秒后执行第二次检测
            if (isBlank) {
                // The capture is requested before the network detection and the delayed check
                // start. All three are asynchronous, so this callback returns without waiting for
                // any of them.
                captureFirstSnapshot()
                startNetworkDetection()
                scheduleSecondCheck()
            } else {
                // 非白屏，直接返回结果
                returnFinalResult()
            }
        }

        /**
         * 开始网络检测
         */
        private fun startNetworkDetection() {
            val networkStart = SystemClock.uptimeMillis()

            // A new, independent scope is created for each run; nothing here cancels it if the
            // WebView goes away.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Built from the WebView's view context for this run only.
                    val networkDetector = NetworkDetector(webView.view.context)

                    // 执行网络检测
                    networkDetector.detect(object : DetectEventListener.DetectCallback {
                        override fun onRequestStarted(url: String) {
                            if (BlankChecker.isDebug()) {
                                Logger.debug(TAG, "开始网络检测: $url")
                            }
                        }

                        override fun onRequestCompleted(info: DetectEventListener.RequestInfo) {
                            // A request counts as successful when it has no errorInfo; cost is
                            // callEndTime minus callStartTime, so 1200 and 1450 give 250 ms.
                            val success = info.errorInfo == null
                            val cost = info.callEndTime - info.callStartTime

                            val result = BlankCheckResult.NetworkDetectResult(
                                url = info.url,
                                success = success,
                                cost = cost,
                                errorMessage = info.errorInfo?.errorMessage
                            )

                            // Guarded because these callbacks may come from detector threads;
                            // deliverResult copies the list under the same lock.
                            synchronized(networkResults) {
                                networkResults.add(result)
                            }

                            if (BlankChecker.isDebug()) {
                                Logger.debug(TAG, "网络检测完成: ${info.url}, success=$success, cost=${cost}ms")
                            }
                        }
                    })

                    // Measured from just before the launch to when detect returns, so it includes
                    // the time to dispatch the coroutine.
                    networkCost = SystemClock.uptimeMillis() - networkStart
                    if (BlankChecker.isDebug()) {
                        Logger.debug(TAG, "所有网络检测完成, 总耗时: ${networkCost}ms")
                    }

                    // 标记网络检测完成
                    onNetworkDetectionDone()
                } catch (e: Exception) {
                    // The exception path also records a cost and signals completion, so the
                    // completion latch still receives the network side's count.
                    Logger.error(TAG, "网络检测异常", e)
                    networkCost = SystemClock.uptimeMillis() - networkStart
                    onNetworkDetectionDone()
                }
            }
        }

        /**
         * 安排第二次检测
         */
        private fun scheduleSecondCheck() {
            // Posted to the main looper, so the second check and its screenshot run on the main
            // thread about 5000 ms after the first result.
            mainHandler.postDelayed({
                runSecondCheck()
            }, SECOND_CHECK_DELAY_MS)
        }

        /**
         * 执行第二次白屏检测
         */
        private fun runSecondCheck() {
            val checkStart = SystemClock.uptimeMillis()

            // Uses the same tag as the first check so the two results are comparable.
            BlankChecker.check(webView, extra ?: "healthy") { isBlank ->
                onSecondBlankDone(checkStart, isBlank)
            }
        }

        /**
         * 第二次白屏检测完成
         */
        private fun onSecondBlankDone(checkStart: Long, isBlank: Boolean) {
            secondCheckCost = SystemClock.uptimeMillis() - checkStart
            secondBlank = isBlank

            // The second screenshot is taken whatever the second result is, and before the
            // completion signal, which sets secondSnapshotStarted before any final wait reads it.
            if (BlankChecker.isDebug()) {
                Logger.debug(TAG, "二次白屏检测完成: isBlank=$isBlank, cost=${secondCheckCost}ms")
            }

            // 捕获第二次截图
            captureSecondSnapshot()

            // 标记第二次白屏检测完成（不一定是白屏，都需要捕获截图）
            onSecondBlankDetectionDone()
        }

        /**
         * 捕获第一张截图
         */
        private fun captureFirstSnapshot() {
            try {
                val context = webView.view.context
                if (!shouldUploadScreenshot(context)) {
                    if (BlankChecker.isDebug()) {
                        Logger.debug(TAG, "根据 ABTest 配置，跳过首次白屏检测截图")
                    }
                    // The skip path releases the latch but leaves firstSnapshotStarted false, so
                    // the final step does not wait on it.
                    firstUploadLatch.countDown()
                    return
                }
                // Set before capture is called, so a later exception still leaves a latch that has
                // already been counted down and returns at once.
                firstSnapshotStarted.set(true)
                val snapshotStart = System.currentTimeMillis()
                // On success the file goes to uploadFirstSnapshot, and the latch is released only
                // when that upload finishes.
                webView.capture(1048576, object : BridgeWebView.CaptureListener {
                    override fun onCaptureSuccess(snapshot: File) {
                        val cost = System.currentTimeMillis() - snapshotStart
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "首次白屏检测截图成功: ${snapshot.absolutePath}, 耗时: ${cost}ms")
                        }
                        uploadFirstSnapshot(snapshot)
                    }

                    override fun onCaptureCancel() {
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "首次白屏检测截图取消")
                        }
                        // A cancelled capture is an outcome too: no upload follows.
                        firstUploadLatch.countDown()
                    }

                    override fun onCaptureError(throwable: Throwable) {
                        Logger.error(
                            TAG,
                            "首次白屏检测截图失败, 耗时: ${System.currentTimeMillis() - snapshotStart}ms",
                            throwable
                        )
                        firstUploadLatch.countDown()
                    }
                })
            } catch (e: Exception) {
                // Covers failures in getting the context, querying ABTest or calling capture, so
                // the latch never stays at 1 because of a thrown exception.
                Logger.error(TAG, "首次白屏检测截图异常", e)
                firstUploadLatch.countDown()
            }
        }

        /**
         * 捕获第二张截图
         */
        private fun captureSecondSnapshot() {
            // Same flow as captureFirstSnapshot, but with the second flag, latch and upload
            // method.
            try {
                val context = webView.view.context
                if (!shouldUploadScreenshot(context)) {
                    if (BlankChecker.isDebug()) {
                        Logger.debug(TAG, "根据 ABTest 配置，跳过二次白屏检测截图")
                    }
                    secondUploadLatch.countDown()
                    return
                }
                secondSnapshotStarted.set(true)
                val snapshotStart = System.currentTimeMillis()
                webView.capture(1048576, object : BridgeWebView.CaptureListener {
                    override fun onCaptureSuccess(snapshot: File) {
                        val cost = System.currentTimeMillis() - snapshotStart
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "二次白屏检测截图成功: ${snapshot.absolutePath}, 耗时: ${cost}ms")
                        }
                        uploadSecondSnapshot(snapshot)
                    }

                    override fun onCaptureCancel() {
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "二次白屏检测截图取消")
                        }
                        // A cancelled capture is an outcome too: no upload follows.
                        secondUploadLatch.countDown()
                    }

                    override fun onCaptureError(throwable: Throwable) {
                        Logger.error(
                            TAG,
                            "二次白屏检测截图失败, 耗时: ${System.currentTimeMillis() - snapshotStart}ms",
                            throwable
                        )
                        secondUploadLatch.countDown()
                    }
                })
            } catch (e: Exception) {
                Logger.error(TAG, "二次白屏检测截图异常", e)
                secondUploadLatch.countDown()
            }
        }

        /**
         * 上传第一张截图
         */
        private fun uploadFirstSnapshot(snapshotFile: File) {
            try {
                val context = webView.view.context
                // The label string passed as the last argument tells the two uploads apart inside
                // ScreenshotUploader.
                ScreenshotUploader.uploadScreenshot(context, snapshotFile, object : ScreenshotUploader.UploadCallback {
                    override fun onSuccess(uploadedUrl: String) {
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "首次白屏检测截图上传成功: $uploadedUrl")
                        }
                        // 更新截图URL为上传后的地址
                        firstSnapshotUrl = uploadedUrl
                        // The URL is written before the latch is released, so it is visible once
                        // the waiting coroutine passes await.
                        firstUploadLatch.countDown()
                    }

                    override fun onFailure(error: Throwable) {
                        Logger.error(TAG, "首次白屏检测截图上传失败", error)
                        // 上传失败也计为完成，避免阻塞结果返回
                        firstUploadLatch.countDown()
                    }
                }, "首次白屏检测")

            } catch (e: Exception) {
                // Releases the latch if uploadScreenshot throws before either callback is set up.
                Logger.error(TAG, "首次白屏检测截图上传异常", e)
                // 异常情况标记为完成
                firstUploadLatch.countDown()
            }
        }

        /**
         * 上传第二张截图
         */
        private fun uploadSecondSnapshot(snapshotFile: File) {
            // Mirrors uploadFirstSnapshot and fills secondSnapshotUrl.
            try {
                val context = webView.view.context
                ScreenshotUploader.uploadScreenshot(context, snapshotFile, object : ScreenshotUploader.UploadCallback {
                    override fun onSuccess(uploadedUrl: String) {
                        if (BlankChecker.isDebug()) {
                            Logger.debug(TAG, "二次白屏检测截图上传成功: $uploadedUrl")
                        }
                        // 更新截图URL为上传后的地址
                        secondSnapshotUrl = uploadedUrl
                        secondUploadLatch.countDown()
                    }

                    override fun onFailure(error: Throwable) {
                        Logger.error(TAG, "二次白屏检测截图上传失败", error)
                        // 上传失败也计为完成，避免阻塞结果返回
                        secondUploadLatch.countDown()
                    }
                }, "二次白屏检测")

            } catch (e: Exception) {
                Logger.error(TAG, "二次白屏检测截图上传异常", e)
                // 异常情况标记为完成
                secondUploadLatch.countDown()
            }
        }

        /**
         * 标记网络检测完成
         */
        private fun onNetworkDetectionDone() {
            // Each of the two sides counts down once; only when both have done so can the latch
            // reach 0 before its timeout.
            completionLatch.countDown()
            checkAllCompleted()
        }

        /**
         * 标记第二次白屏检测完成
         */
        private fun onSecondBlankDetectionDone() {
            // The second check's count; together with the network count it brings completionLatch
            // from 2 to 0.
            completionLatch.countDown()
            checkAllCompleted()
        }

        /**
         * 等待网络检测与第二次白屏检测完成（最多30秒），然后返回结果
         */
        private fun checkAllCompleted() {
            // 使用原子操作确保只触发一次
            if (allCheckStarted.compareAndSet(false, true)) {
                // Started by whichever side finishes first. For example, if the network finishes
                // at 1.2 s, this awaits until the second check finishes at about 5 s, then moves
                // on.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // Waits at most 30000 ms. On timeout or interruption it still goes on with
                        // whatever fields are set; the warning is logged only in debug.
                        if (!completionLatch.await(30000L, TimeUnit.MILLISECONDS) && BlankChecker.isDebug()) {
                            Logger.warn(TAG, "部分检测超时，使用当前结果")
                        }
                    } catch (e: InterruptedException) {
                        Logger.error(TAG, "等待检测完成被中断", e)
                    }
                    // 切换到主线程返回结果
                    withContext(Dispatchers.Main) {
                        // Switches back to the main thread because returnFinalResult is marked
                        // @MainThread.
                        returnFinalResult()
                    }
                }
            }
        }

        /**
         * 等待已开始的截图上传完成后返回最终结果
         */
        @MainThread
        private fun returnFinalResult() {
            // 使用原子操作确保只返回一次
            if (resultReturned.compareAndSet(false, true)) {
                // Both paths end here: the non-blank path calls directly and the blank path calls
                // through checkAllCompleted. compareAndSet lets only the first caller start
                // delivery.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The two upload waits run one after the other, each up to 15000 ms, so
                        // together they can add up to 30000 ms.
                        if (firstSnapshotStarted.get() &&
                            !firstUploadLatch.await(uploadTimeoutMs, TimeUnit.MILLISECONDS) &&
                            BlankChecker.isDebug()
                        ) {
                            Logger.warn(TAG, "第一次截图上传超时")
                        }
                        if (secondSnapshotStarted.get() &&
                            !secondUploadLatch.await(uploadTimeoutMs, TimeUnit.MILLISECONDS) &&
                            BlankChecker.isDebug()
                        ) {
                            Logger.warn(TAG, "第二次截图上传超时")
                        }
                    } catch (e: InterruptedException) {
                        Logger.error(TAG, "等待截图上传被中断", e)
                    } finally {
                        // 切换到主线程返回结果
                        withContext(Dispatchers.Main) {
                            // Inside finally, so the result is delivered even if a wait is
                            // interrupted.
                            deliverResult()
                        }
                    }
                }
            }
        }

        /**
         * 组装结果并回调
         */
        @MainThread
        private fun deliverResult() {
            // Uptime difference from checkBlank's start, so it includes the delay and all waits.
            val totalCost = SystemClock.uptimeMillis() - startTime

            // Builds the result from fields written on several threads, after the latches above
            // have released or timed out.
            val result = BlankCheckResult(
                isFirstBlank = firstBlank,
                isSecondBlank = secondBlank,
                networkResults = synchronized(networkResults) { networkResults.toList() },
                firstCheckCost = firstCheckCost,
                networkCost = networkCost,
                secondCheckCost = secondCheckCost,
                url = url,
                extra = extra,
                scene,
                detail,
                firstSnapshotUrl = firstSnapshotUrl,
                secondSnapshotUrl = secondSnapshotUrl
            )

            if (BlankChecker.isDebug()) {
                Logger.debug(TAG, "增强检测完成, 总耗时: ${totalCost}ms, 结果: $result")
            }

            // Runs once per checkBlank call, on the main thread, because of the resultReturned
            // guard.
            callback.onResult(result)
        }
    }

    /**
     * 检测结果回调接口
     */
    fun interface ResultCallback {
        /**
         * Gets the single combined result; the blank-path fields are empty or default when the
         * first check was not blank.
         */
        fun onResult(result: BlankCheckResult)
    }
}
