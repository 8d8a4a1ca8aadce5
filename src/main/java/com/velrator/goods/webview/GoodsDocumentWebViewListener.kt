/*
 * Lets a web page download a document through the system DownloadManager and later open it in
 * another app, reporting each outcome back to the page by evaluating JavaScript. handleUrl parses
 * bridge URLs into download or open requests. On Android 9 and lower, a download may first wait
 * for the storage permission; it is then enqueued under a name not already in use. The completion
 * broadcast finds the task by download id, re-enqueues retryable failures under a new name, and on
 * success maps the request id to the download id so openDocument can find the file. Activity
 * destroy unregisters the receiver and drops the in-flight state.
 */
package com.velrator.goods.webview

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import app.activity.lifecycle.ActivityHost
import app.webview.api.BridgeWebView
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.solvilix.biz.web.handler.WebViewListenerAdapter
import java.io.File

class GoodsDocumentWebViewListener(private val host: ActivityHost) : WebViewListenerAdapter(host) {
    /**
     * Null before onPageCreated and after onDestroy, so status messages sent then are dropped.
     */
    private var webView: BridgeWebView? = null
    /**
     * Only one request can wait for the permission result; a newer one replaces it, and the older
     * one is reported as failed.
     */
    private var pendingRequest: GoodsDocumentRequest? = null
    private var receiverRegistered = false
    private val downloadManager: DownloadManager by lazy {
        host.activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }
    /**
     * Keyed by DownloadManager id and removed on completion, so a repeated broadcast for the same
     * id is ignored.
     */
    private val tasks = mutableMapOf<Long, PendingGoodsDocumentDownload>()
    /**
     * Filled only for downloads that succeeded, and read by openDocument.
     */
    private val downloadIds = mutableMapOf<String, Long>()
    /**
     * Names handed out by this listener, so two downloads enqueued before either file exists still
     * get distinct names.
     */
    private val fileNames = mutableSetOf<String>()
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            // A missing id extra falls back to -1, which matches no task.
            if (intent?.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                return
            }
            handleDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L))
        }
    }

    init {
        host.addCallbacks(object : ActivityHost.ActivityLifecycleCallbacks {
            override fun onRequestPermissionsResult(
                requestCode: Int,
                permissions: Array<out String>,
                grantResults: IntArray
            ): Boolean {
                // Other request codes return false and leave the result unhandled here.
                if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
                    return false
                }
                // The code is still claimed when no request is waiting.
                val request = pendingRequest ?: return true
                pendingRequest = null
                // Only the first result is checked because exactly one permission is requested; an
                // empty array gives null and counts as a denial.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    enqueueDownload(request)
                } else {
                    sendDownloadStatus(request.requestId, "cancelled", "未授予文件存储权限")
                }
                return true
            }

            override fun onDestroy() {
                if (receiverRegistered) {
                    // A failure while unregistering is ignored so that the rest of the cleanup
                    // still runs.
                    runCatching { host.activity.unregisterReceiver(downloadReceiver) }
                    receiverRegistered = false
                }
                pendingRequest = null
                tasks.clear()
                downloadIds.clear()
                webView = null
            }
        })
    }

    override fun canHandleUrl(url: String): Boolean = isDocumentUrl(url)

    override fun onPageCreated(webView: BridgeWebView, savedInstanceState: Bundle?) {
        this.webView = webView
        registerDownloadReceiver()
    }

    override fun handleUrl(url: String?): Boolean {
        if (url == null || !canHandleUrl(url)) {
            return false
        }
        when {
            // Bare action URLs without parameters are consumed without doing anything.
            url == DOWNLOAD_URL -> Unit
            // A parse failure is reported only if a request id can still be read from the URL;
            // otherwise the page hears nothing.
            url.startsWith("$DOWNLOAD_URL?") -> {
                parseDownloadRequest(url).fold(
                    onSuccess = ::startDownload,
                    onFailure = {
                        requestIdOf(url)?.let { requestId ->
                            sendDownloadStatus(requestId, "failed", "文件下载参数无效")
                        }
                    }
                )
            }
            url == OPEN_URL -> Unit
            else -> {
                parseOpenRequest(url).fold(
                    onSuccess = ::openDocument,
                    onFailure = {
                        requestIdOf(url)?.let { requestId ->
                            sendOpenStatus(requestId, "failed", "文件打开参数无效")
                        }
                    }
                )
            }
        }
        // True for every URL that passed canHandleUrl, even when nothing was done or parsing
        // failed.
        return true
    }

    private fun startDownload(request: GoodsDocumentRequest) {
        // The storage permission is checked only on API 28 and lower.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            host.activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingRequest?.let { pending ->
                sendDownloadStatus(pending.requestId, "failed", "已有文件等待存储权限")
            }
            pendingRequest = request
            host.activity.requestPermissions(
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_REQUEST_CODE
            )
            return
        }
        enqueueDownload(request)
    }

    /**
     * attempt counts collision retries; it is stored on the task and passed to isRetryableFailure
     * when the download finishes.
     */
    private fun enqueueDownload(request: GoodsDocumentRequest, attempt: Int = 0) {
        try {
            // The union of names already in the target folder and names enqueued earlier by this
            // listener.
            val occupiedNames = queryDownloadedFileNames() + fileNames
            val destinationPath = uniqueDownloadPath(request.filename, occupiedNames)
            // Keeps only the last segment, e.g. "a/report (1).xlsx" gives "report (1).xlsx".
            val destinationName = destinationPath.substringAfterLast('/')
            val downloadRequest = DownloadManager.Request(Uri.parse(request.url))
                .setTitle(destinationName)
                .setDescription("示例工坊数据导出")
                .setMimeType(request.mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationPath)
            // Building or enqueuing the request can throw, for example on a URI scheme
            // DownloadManager rejects; the catch turns this into a failed status.
            val downloadId = downloadManager.enqueue(downloadRequest)
            // Recorded only after enqueue succeeds, so a failed enqueue does not reserve the name.
            fileNames.add(destinationName)
            tasks[downloadId] = PendingGoodsDocumentDownload(
                request = request,
                destinationName = destinationName,
                collisionAttempt = attempt
            )
        } catch (error: Exception) {
            sendDownloadStatus(request.requestId, "failed", error.message ?: "文件下载失败，请重试")
        }
    }

    private fun registerDownloadReceiver() {
        if (receiverRegistered) {
            return
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33 requires an explicit export flag; the permission argument accepts only senders
        // that hold the download-completed permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            host.activity.registerReceiver(
                downloadReceiver,
                filter,
                "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS",
                null,
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            host.activity.registerReceiver(
                downloadReceiver,
                filter,
                "android.permission.SEND_DOWNLOAD_COMPLETED_INTENTS",
                null
            )
        }
        receiverRegistered = true
    }

    private fun handleDownloadComplete(downloadId: Long) {
        // Ids that are not in tasks, such as other downloads or ones already handled, are skipped.
        val task = tasks.remove(downloadId) ?: return
        // A query error, a null cursor or a missing row all fall back to STATUS_FAILED with
        // ERROR_UNKNOWN.
        val result = runCatching {
            downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (cursor.moveToFirst()) {
                    DownloadQueryResult(
                        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                        reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    )
                } else {
                    DownloadQueryResult(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN)
                }
            }
        }.getOrNull() ?: DownloadQueryResult(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN)

        if (isRetryableFailure(result.status, result.reason, task.collisionAttempt)) {
            // Marks the failed name as taken even if no file exists, so the next attempt is given
            // a different name.
            fileNames.add(task.destinationName)
            enqueueDownload(task.request, task.collisionAttempt + 1)
            return
        }

        val request = task.request
        // Success also requires a content URI, the same lookup openDocument relies on later.
        if (result.status == DownloadManager.STATUS_SUCCESSFUL &&
            downloadManager.getUriForDownloadedFile(downloadId) != null
        ) {
            downloadIds[request.requestId] = downloadId
            sendDownloadStatus(request.requestId, "success", null)
        } else {
            sendDownloadStatus(request.requestId, "failed", downloadErrorMessage(result.reason))
        }
    }

    private fun openDocument(requestId: String) {
        // Null when this request id has no successful download recorded by this listener.
        val downloadId = lookupRecordId(requestId, downloadIds)
        val contentUri = downloadId?.let { id -> downloadManager.getUriForDownloadedFile(id) }
        if (contentUri == null) {
            sendOpenStatus(requestId, "failed", "下载记录不存在")
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri, XLSX_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Checked on the plain intent, because a chooser intent would always resolve.
        if (intent.resolveActivity(host.activity.packageManager) == null) {
            sendOpenStatus(requestId, "failed", "未找到可以打开 Excel 的应用")
            return
        }
        try {
            // Success means the chooser was started, not that the file was opened.
            host.activity.startActivity(Intent.createChooser(intent, "选择应用打开"))
            sendOpenStatus(requestId, "success", null)
        } catch (error: Exception) {
            sendOpenStatus(requestId, "failed", error.message ?: "未找到可以打开 Excel 的应用")
        }
    }

    private fun sendDownloadStatus(requestId: String, status: String, message: String?) {
        webView?.evaluateJavascript(downloadResultScript(requestId, status, message), null)
    }

    private fun sendOpenStatus(requestId: String, status: String, message: String?) {
        webView?.evaluateJavascript(openResultScript(requestId, status, message), null)
    }

    private fun queryDownloadedFileNames(): Set<String> {
        // On API 29 and higher, reads the MediaStore rows whose RELATIVE_PATH is the app's
        // Downloads subfolder with a trailing slash; any error gives an empty set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return runCatching {
                val names = mutableSetOf<String>()
                val args = arrayOf("${Environment.DIRECTORY_DOWNLOADS}/$DOWNLOAD_DIRECTORY_NAME/")
                host.activity.contentResolver.query(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                    "${MediaStore.Downloads.RELATIVE_PATH} = ?",
                    args,
                    null
                )?.use { cursor ->
                    val column = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        names.add(cursor.getString(column))
                    }
                }
                names
            }.getOrDefault(emptySet())
        }
        // On older versions the folder is listed directly; list() returns null when the folder
        // does not exist, which gives an empty set.
        val targetDirectory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            DOWNLOAD_DIRECTORY_NAME
        )
        return targetDirectory.list()?.toSet() ?: emptySet()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the storage permission reply.
         */
        private const val STORAGE_PERMISSION_REQUEST_CODE = 18192
        private const val DOWNLOAD_URL = "velrator.native.app://goods/document/download"
        private const val OPEN_URL = "velrator.native.app://goods/document/open"
        private const val XLSX_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private const val DOWNLOAD_DIRECTORY_NAME = "宝岛好物"
    }
}
