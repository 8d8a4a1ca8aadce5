/*
 * Builds the maps sent back to the web page for batch image uploads: a failed or uploaded entry
 * per image index, a total and a final summary. Each function returns a new mutable map typed as a
 * read-only Map, with fixed key names.
 */
package com.velrator.goods.webview

object ResultPayloads {
    fun failedPayload(requestId: String, index: Int, message: String): Map<String, Any?> =
        mutableMapOf(
            "requestId" to requestId,
            "index" to index,
            "status" to "failed",
            "message" to message,
        )

    /**
     * The image details are nested under image and use the originalUrl key, while urlImageInfo
     * uses url.
     */
    fun uploadedPayload(
        requestId: String,
        index: Int,
        originalUrl: String,
        mimeType: String,
        width: Int,
        height: Int,
    ): Map<String, Any?> =
        mutableMapOf(
            "requestId" to requestId,
            "index" to index,
            "status" to "uploaded",
            "image" to originalImageInfo(originalUrl, mimeType, width, height),
        )

    fun batchSummary(
        requestId: String,
        total: Int,
        successCount: Int,
        failedCount: Int,
    ): Map<String, Any?> =
        mutableMapOf(
            "requestId" to requestId,
            "total" to total,
            "successCount" to successCount,
            "failedCount" to failedCount,
        )

    fun totalPayload(requestId: String, total: Int): Map<String, Any?> =
        mutableMapOf("requestId" to requestId, "total" to total)

    fun urlImageInfo(url: String, mimeType: String, width: Int, height: Int): Map<String, Any?> =
        mutableMapOf("url" to url, "mimeType" to mimeType, "width" to width, "height" to height)

    fun originalImageInfo(originalUrl: String, mimeType: String, width: Int, height: Int): Map<String, Any?> =
        mutableMapOf("originalUrl" to originalUrl, "mimeType" to mimeType, "width" to width, "height" to height)
}
