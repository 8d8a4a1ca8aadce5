/*
 * Outcome of an image selection request; only Batch carries a count and request id.
 */
package com.velrator.goods.webview

sealed class SelectionResult {
    object Single : SelectionResult()

    object Unsupported : SelectionResult()

    data class Batch(
        val count: Int,
        val requestId: String,
    ) : SelectionResult()
}
