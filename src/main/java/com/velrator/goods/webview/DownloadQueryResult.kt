package com.velrator.goods.webview

/**
 * Pairs a status code with a reason code as raw Ints.
 */
internal data class DownloadQueryResult(
    val status: Int,
    val reason: Int
)
