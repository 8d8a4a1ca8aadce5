package com.velrator.goods.webview

/**
 * File-private data class, so equality compares the request, destinationName and collisionAttempt
 * together.
 */
private data class PendingGoodsDocumentDownload(
    val request: GoodsDocumentRequest,
    val destinationName: String,
    val collisionAttempt: Int,
)
