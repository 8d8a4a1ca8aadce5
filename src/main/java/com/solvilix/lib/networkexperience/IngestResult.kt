/*
 * Sealed set of outcomes for ingesting an event batch: five of the six cases keep the batch
 * privately, RetryScheduled also carries an optional delay and a reason, and PartiallyRejected
 * holds storage ids and rejection details.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

sealed class IngestResult {

    class Accepted(private val batch: EventBatch) : IngestResult()

    class RetryScheduled(private val batch: EventBatch, val retryAfter: Int?, val reason: NetworkIngestRetryReason) : IngestResult()

    class Rejected(private val batch: EventBatch) : IngestResult()

    class PartiallyRejected(storageIds: List<String>, rejections: List<ErrorInfo>) : IngestResult() {
        /**
         * Copied into a new list and wrapped read-only, so later changes to the caller's lists do
         * not show here.
         */
        val storageIds: List<String> = Collections.unmodifiableList(ArrayList(storageIds))
        val rejections: List<ErrorInfo> = Collections.unmodifiableList(ArrayList(rejections))
    }

    class Dropped(private val batch: EventBatch) : IngestResult()

    class Failed(private val batch: EventBatch) : IngestResult()

}
