package com.velrator.goods.webview

/**
 * A data class, so equality compares the request, destinationName and collisionAttempt together.
 */
internal data class PendingGoodsDocumentDownload(
    val request: GoodsDocumentRequest,
    val destinationName: String,
    val collisionAttempt: Int,
)
