package com.velrator.goods.webview

/**
 * Private to this file; pairs a status code with a reason code as raw Ints.
 */
private data class DownloadQueryResult(
    val status: Int,
    val reason: Int
)
