/*
 * Reads image selection parameters from the web page: it deduplicates and caps URI lists, maps
 * processor names, and decides whether a request is a single pick, a supported batch or
 * unsupported.
 */
package com.velrator.goods.webview

/**
 * First occurrences keep their order, so [a, b, a, c] with limit 2 gives [a, b]; a negative limit
 * gives an empty list.
 */
fun limitUris(uris: List<String>, limit: Int): List<String> =
    uris.asSequence().distinct().take(limit.coerceAtLeast(0)).toList()

fun parseProcessor(value: String?): GoodsImageProcessor? =
    when (value) {
        null, "", GoodsImageProcessor.NATIVE.value -> GoodsImageProcessor.NATIVE
        GoodsImageProcessor.WEB.value -> GoodsImageProcessor.WEB
        else -> null
    }

fun resolveImageSelection(
    type: String?,
    processor: String?,
    countText: String?,
    requestId: String?,
): SelectionResult {
    // No count or a count of "1" means a single image
    if (countText == null || countText == "1") return SelectionResult.Single
    // A count such as 01 parses to 1 but is not caught above, so it falls outside 2..9 and returns
    // Unsupported.
    val count = countText.toIntOrNull()
    return if (
        type == "album" &&
        processor == GoodsImageProcessor.WEB.value &&
        count != null &&
        count in 2..9 &&
        requestId?.matches(Regex("[A-Za-z0-9_-]{1,64}")) == true
    ) {
        SelectionResult.Batch(count, requestId)
    } else {
        SelectionResult.Unsupported
    }
}

fun isImageSelectUrl(url: String): Boolean =
    url.startsWith("velrator.native.app://goods/image/select") ||
        url.startsWith("velrator.native.app://goods/image/edit") ||
        url == "velrator.native.app://goods/images/select"
