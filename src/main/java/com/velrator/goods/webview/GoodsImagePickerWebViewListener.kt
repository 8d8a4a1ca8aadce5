/*
 * Bridges goods image picking between a web page and native screens: handleUrl turns native-scheme
 * URLs into a single-image select or edit activity or a multi-image picker, and onActivityResult
 * routes the returned intents by request code. Single-image results go straight back to the page
 * as JSON, while multi-image results start a GoodsImageBatchUploadCoordinator whose per-item and
 * final callbacks are forwarded through window.nativeBridge. pendingRequest holds the batch
 * between launch and result, and pendingRequestId marks the one upload batch whose callbacks may
 * still reach the page. onPageCreated must run first for any script to be delivered, and onDestroy
 * cancels uploads and clears all four fields.
 */
package com.velrator.goods.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.activity.lifecycle.ActivityHost
import app.webview.api.BridgeWebView
import com.solvilix.biz.web.handler.WebViewListenerAdapter
import com.velrator.goods.photo.GoodsImageBatchUploadCoordinator
import com.velrator.goods.photo.GoodsImagePickerActivity
import com.velrator.goods.photo.GoodsMultiImagePickerActivity
import org.json.JSONObject

class GoodsImagePickerWebViewListener(private val host: ActivityHost) : WebViewListenerAdapter(host) {

    /**
     * Set by onPageCreated and cleared in onDestroy; while null, evaluateScript drops every script
     * without error.
     */
    private var webView: BridgeWebView? = null
    /**
     * Batch awaiting the picker result; set by launchPicker and consumed once by
     * handlePickerResult, so a repeated or stray result is ignored.
     */
    private var pendingRequest: SelectionResult.Batch? = null
    /**
     * Id of the only batch whose upload callbacks are still forwarded; callbacks carrying any
     * other id are dropped.
     */
    private var pendingRequestId: String? = null
    /**
     * Running uploader, kept so a new launch or onDestroy can cancel it.
     */
    private var uploadCoordinator: GoodsImageBatchUploadCoordinator? = null

    init {
        host.addCallbacks(object : ActivityHost.ActivityLifecycleCallbacks {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                when (requestCode) {
                    REQUEST_CODE_IMAGE -> {
                        val errorMessage = data?.getStringExtra("error")
                        when {
                            // The error extra is read up front but used only when the result is
                            // not OK-with-data; an OK result without an intent falls to the error
                            // or cancel branch.
                            resultCode == Activity.RESULT_OK && data != null -> handleImageResult(data)
                            errorMessage != null -> notifyImageError(errorMessage)
                            else -> evaluateScript("window.nativeBridge.onGoodsImageSelectCancelled()")
                        }
                    }
                    REQUEST_CODE_MULTI_IMAGE -> {
                        handlePickerResult(resultCode, data)
                    }
                }
            }

            override fun onDestroy() {
                // Cancel before dropping the reference so an in-flight batch stops; no script can
                // be sent afterwards because webView is cleared too.
                uploadCoordinator?.cancel()
                uploadCoordinator = null
                pendingRequest = null
                pendingRequestId = null
                webView = null
            }
        })
    }

    override fun canHandleUrl(url: String): Boolean = isImageSelectUrl(url)

    override fun onPageCreated(webView: BridgeWebView, savedInstanceState: Bundle?) {
        this.webView = webView
    }

    override fun handleUrl(url: String?): Boolean {
        if (url == null || !canHandleUrl(url)) return false
        // The plural select URL is consumed without launching anything.
        if (url == "velrator.native.app://goods/images/select") return true
        val uri = Uri.parse(url)
        // Only single-image select URLs try batch resolution; a Single result falls through to the
        // one-image path below, as do edit URLs.
        if (url.contains("velrator.native.app://goods/image/select")) {
            when (val result = resolveImageSelection(
                type = uri.getQueryParameter("source"),
                processor = uri.getQueryParameter("processor"),
                countText = uri.getQueryParameter("count"),
                requestId = uri.getQueryParameter("requestId")
            )) {
                is SelectionResult.Batch -> {
                    launchPicker(result)
                    return true
                }
                SelectionResult.Unsupported -> {
                    // An absent requestId is reported back as an empty string.
                    notifySelectFailed(requestId = uri.getQueryParameter("requestId").orEmpty(), message = "多图选择参数无效")
                    return true
                }
                SelectionResult.Single -> Unit
            }
        }
        // Both the select and edit paths need a recognised processor; a null parse ends the
        // request with an error callback.
        val processor = parseProcessor(uri.getQueryParameter("processor"))
            ?: run {
                notifyImageError("不支持的图片处理方式")
                return true
            }
        val imageUrl = uri.getQueryParameter("url")
        // Edit is chosen only for an edit URL with a non-blank url parameter; an edit URL lacking
        // it falls to the final else and reports the missing address.
        val intent = if (url.contains("velrator.native.app://goods/image/edit") && !imageUrl.isNullOrBlank()) {
            // Editing is native-only, so WEB processor requests are rejected here.
            if (processor == GoodsImageProcessor.WEB) {
                notifyImageError("web 模式不支持原生图片编辑协议")
                return true
            }
            GoodsImagePickerActivity.editIntent(host.activity, imageUrl)
        } else if (url.contains("velrator.native.app://goods/image/select")) {
            GoodsImagePickerActivity.selectIntent(
                context = host.activity,
                source = uri.getQueryParameter("source"),
                processor = processor.value
            )
        } else {
            notifyImageError("缺少需要编辑的图片地址")
            return true
        }
        // Both single-image paths share REQUEST_CODE_IMAGE, so their results meet in
        // handleImageResult.
        host.activity.startActivityForResult(intent, REQUEST_CODE_IMAGE)
        return true
    }

    /**
     * Builds the selected-image payload, preferring original_url over url, with empty strings
     * counted as absent; MIME type defaults to image/jpeg and width and height to 0. When neither
     * URL is present the thrown exception, like any other failure here, becomes an
     * onGoodsImageSelectFailed call carrying its message.
     */
    private fun handleImageResult(data: Intent) {
        try {
            val mimeType = data.getStringExtra("mime_type")
                ?: "image/jpeg"
            val width = data.getIntExtra("width", 0)
            val height = data.getIntExtra("height", 0)
            val payload = data.getStringExtra("original_url")
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    ResultPayloads.originalImageInfo(
                        originalUrl = it,
                        mimeType = mimeType,
                        width = width,
                        height = height
                    )
                }
                ?: data.getStringExtra("url")
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        ResultPayloads.urlImageInfo(
                            url = it,
                            mimeType = mimeType,
                            width = width,
                            height = height
                        )
                    }
                ?: throw IllegalStateException("图片处理结果不存在")
            // JSONObject's toString yields a JSON object literal that the page receives as the
            // call argument.
            evaluateScript("window.nativeBridge.onGoodsImageSelected(${JSONObject(payload)})")
        } catch (e: Exception) {
            notifyImageError(e.message ?: "图片结果处理失败")
        }
    }

    /**
     * A new batch cancels the old uploader and clears pendingRequestId first, so late callbacks
     * from the previous batch no longer match and are dropped.
     */
    private fun launchPicker(request: SelectionResult.Batch) {
        uploadCoordinator?.cancel()
        uploadCoordinator = null
        pendingRequestId = null
        pendingRequest = request
        // Intents are tried in order and the first that starts wins; a throwing start, such as no
        // activity matching the intent, moves on to the next.
        for (intent in buildPickerIntents(request)) {
            try {
                host.activity.startActivityForResult(intent, REQUEST_CODE_MULTI_IMAGE)
                return
            } catch (e: Exception) {
                // 继续尝试下一个 fallback
            }
        }
        // Reached only when every intent failed to start; the request is cleared so a later result
        // with this code is ignored.
        pendingRequest = null
        notifySelectFailed(requestId = request.requestId, message = "无法打开系统相册")
    }

    /**
     * Returns the custom multi-picker first, then the system document picker with multiple
     * selection; both carry the read-URI grant flag.
     */
    private fun buildPickerIntents(request: SelectionResult.Batch): List<Intent> {
        val intents = mutableListOf<Intent>()

        // 第一优先级：自定义多选相册
        intents += GoodsMultiImagePickerActivity.createIntent(host.activity, request.count)

        // 第二优先级：系统 SAF fallback
        intents += Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        intents.forEach { it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        return intents
    }

    private fun handlePickerResult(resultCode: Int, data: Intent?) {
        // No pending batch (already consumed, destroyed or never launched) means the result is
        // ignored.
        val request = pendingRequest ?: return
        pendingRequest = null
        if (resultCode != Activity.RESULT_OK) {
            notifySelectCancelled(request.requestId)
            return
        }
        // The single data URI and then every clipData URI are gathered in that order and handed to
        // limitUris with the requested count before being parsed back to Uri.
        val uris = limitUris(buildList {
            data?.data?.toString()?.let(::add)
            data?.clipData?.let { clipData ->
                for (index in 0 until clipData.itemCount) {
                    clipData.getItemAt(index).uri?.toString()?.let(::add)
                }
            }
        }, request.count)
            .map(Uri::parse)
        // An OK result with no URIs is reported to the page as a cancel.
        if (uris.isEmpty()) {
            notifySelectCancelled(request.requestId)
            return
        }
        // The id is set before notifySelected and start so callbacks from this coordinator pass
        // the id check.
        pendingRequestId = request.requestId
        notifySelected(requestId = request.requestId, total = uris.size)
        val coordinator = GoodsImageBatchUploadCoordinator(
            context = host.activity.applicationContext,
            requestId = request.requestId,
            uris = uris,
            listener = object : GoodsImageBatchUploadCoordinator.UploadListener {
                override fun onItemSucceeded(
                    requestId: String,
                    index: Int,
                    image: GoodsImageBatchUploadCoordinator.UploadedImage
                ) {
                    // Drops callbacks from a batch that was replaced or cancelled.
                    if (requestId != pendingRequestId) return
                    notifyUploadItemResult(requestId, index, image)
                }

                override fun onItemFailed(requestId: String, index: Int, message: String) {
                    if (requestId != pendingRequestId) return
                    notifyUploadFailed(requestId, index, message)
                }

                override fun onBatchFinished(
                    requestId: String,
                    summary: GoodsImageBatchUploadCoordinator.Summary
                ) {
                    if (requestId != pendingRequestId) return
                    notifyUploadCompleted(requestId, summary)
                    // Completion clears the batch state so any later callback with this id is
                    // dropped.
                    pendingRequestId = null
                    uploadCoordinator = null
                }
            }
        )
        coordinator.start()
        uploadCoordinator = coordinator
    }

    private fun notifySelected(requestId: String, total: Int) {
        evaluateScript(
            "window.nativeBridge.onGoodsImagesSelected(" +
                JSONObject(ResultPayloads.totalPayload(requestId, total)) + ")"
        )
    }

    private fun notifyUploadItemResult(
        requestId: String,
        index: Int,
        image: GoodsImageBatchUploadCoordinator.UploadedImage
    ) {
        evaluateScript(
            "window.nativeBridge.onGoodsImageUploadResult(" +
                JSONObject(
                    ResultPayloads.uploadedPayload(
                        requestId = requestId,
                        index = index,
                        originalUrl = image.originalUrl,
                        mimeType = image.mimeType,
                        width = image.width,
                        height = image.height
                    )
                ) + ")"
        )
    }

    private fun notifyUploadFailed(requestId: String, index: Int, message: String) {
        evaluateScript(
            "window.nativeBridge.onGoodsImageUploadResult(" +
                JSONObject(
                    ResultPayloads.failedPayload(
                        requestId = requestId,
                        index = index,
                        message = message
                    )
                ) + ")"
        )
    }

    private fun notifyUploadCompleted(
        requestId: String,
        summary: GoodsImageBatchUploadCoordinator.Summary
    ) {
        evaluateScript(
            "window.nativeBridge.onGoodsImagesUploadCompleted(" +
                JSONObject(
                    ResultPayloads.batchSummary(
                        requestId = requestId,
                        total = summary.total,
                        successCount = summary.successCount,
                        failedCount = summary.failedCount
                    )
                ) + ")"
        )
    }

    private fun notifySelectFailed(requestId: String, message: String) {
        // Clears the active id only when it belongs to this request, leaving another running batch
        // untouched.
        if (requestId == pendingRequestId) pendingRequestId = null
        evaluateScript(
            "window.nativeBridge.onGoodsImagesSelectFailed(" +
                JSONObject(mapOf("requestId" to requestId, "message" to message)) + ")"
        )
    }

    private fun notifySelectCancelled(requestId: String) {
        // Clears the active id whichever request is being cancelled.
        pendingRequestId = null
        evaluateScript(
            "window.nativeBridge.onGoodsImagesSelectCancelled(" +
                JSONObject(mapOf("requestId" to requestId)) + ")"
        )
    }

    /**
     * Sends a bare JSON-quoted string rather than an object, unlike the batch callbacks.
     */
    private fun notifyImageError(message: String) {
        evaluateScript(
            "window.nativeBridge.onGoodsImageSelectFailed(${JSONObject.quote(message)})"
        )
    }

    private fun evaluateScript(script: String) {
        webView?.evaluateJavascript(script, null)
    }

    companion object {
        /**
         * Distinct codes let onActivityResult tell single-image results from multi-image picker
         * results.
         */
        private const val REQUEST_CODE_IMAGE = 18177
        private const val REQUEST_CODE_MULTI_IMAGE = 18180
    }
}
