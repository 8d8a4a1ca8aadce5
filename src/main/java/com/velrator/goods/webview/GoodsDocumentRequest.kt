/*
 * Holds one document request: its id, URL, filename and MIME type.
 */
package com.velrator.goods.webview

data class GoodsDocumentRequest(
    val requestId: String,
    val url: String,
    val filename: String,
    val mimeType: String
)
