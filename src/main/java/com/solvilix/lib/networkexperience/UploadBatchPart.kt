package com.solvilix.lib.networkexperience

import java.util.Collections

/**
 * One part of a feedback binding: which part of how many, the request ids it binds, and the
 * frozen buffer's captured, promoted and evicted counts (repeated on every part).
 */
class UploadBatchPart private constructor(
    val partIndex: Int,
    val partCount: Int,
    requestIds: List<String>,
    val capturedCount: Int,
    val promotedCount: Int,
    val evictedCount: Int,
) {
    val requestIds: List<String> = Collections.unmodifiableList(ArrayList(requestIds))

    companion object {
        fun create(
            partIndex: Int,
            partCount: Int,
            requestIds: List<String>,
            capturedCount: Int,
            promotedCount: Int,
            evictedCount: Int,
        ): UploadBatchPart = UploadBatchPart(partIndex, partCount, requestIds, capturedCount, promotedCount, evictedCount)
    }
}
