/*
 * Turns an ingest HTTP answer into an IngestResult: the status code picks the outcome, and only a
 * 2xx whose body passes parseResults acknowledges the batch. fromHttpResponse handles codes and
 * Retry-After, while parseResults checks size, batch id, result count and each event id in order,
 * collecting the rejected entries.
 */
package com.solvilix.lib.networkexperience

/**
 * Reads the ingest endpoint's answer. A 2xx answer must be
 * {"batch_id":"<the sent id>","results":[{"event_id":..,"status":"accepted"|"rejected","code"?:..,"message"?:..}, ...]}
 * with one result per sent event, in order. Only such an answer acknowledges the batch: it maps to
 * PartiallyRejected with the sent storage ids, the rejected events listed as ErrorInfo.
 */
internal object BatchResponseParser {
    private const val MAX_BODY_BYTES = 65536

    fun fromHttpResponse(batch: EventBatch, code: Int, body: ByteArray, retryAfter: String?): IngestResult {
        // Only a plain whole number of seconds from 0 to 86,400 is kept, so " 30 " gives 30, while
        // a date, -5 or 90000 give null.
        val retryAfterSeconds = retryAfter?.trim()?.toIntOrNull()?.takeIf { it in 0..86_400 }
        return when {
            // A 2xx with an unusable body is retried as PROTOCOL_FAILURE without a delay.
            code in 200..299 -> parseResults(batch, code, body)
                ?: IngestResult.RetryScheduled(batch, null, NetworkIngestRetryReason.PROTOCOL_FAILURE)
            code == 429 -> IngestResult.RetryScheduled(batch, retryAfterSeconds, NetworkIngestRetryReason.RATE_LIMITED)
            code == 503 -> IngestResult.RetryScheduled(batch, retryAfterSeconds, NetworkIngestRetryReason.SERVICE_UNAVAILABLE)
            // Branch order matters: 401, 403 and 413 must come before the general 4xx case, so 404
            // gives Rejected but 413 gives Dropped.
            code == 401 || code == 403 -> IngestResult.Failed(batch)
            code == 413 -> IngestResult.Dropped(batch)
            code in 400..499 -> IngestResult.Rejected(batch)
            else -> IngestResult.RetryScheduled(batch, retryAfterSeconds, NetworkIngestRetryReason.PENDING)
        }
    }

    private fun parseResults(batch: EventBatch, code: Int, body: ByteArray): IngestResult? {
        if (body.isEmpty() || body.size > MAX_BODY_BYTES) return null
        val root = StrictJsonParser.parseObject(String(body, Charsets.UTF_8)) ?: return null
        val batchId = root.get("batch_id")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
        if (!batchId.equals(batch.batchId, ignoreCase = true)) return null
        val results = root.get("results")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        // A missing or extra result voids the whole answer rather than acknowledging part of it.
        if (results.size() != batch.eventCount) return null
        val rejections = ArrayList<ErrorInfo>()
        for (index in 0 until results.size()) {
            val result = results.get(index).takeIf { it.isJsonObject }?.asJsonObject ?: return null
            val eventId = result.get("event_id")?.takeIf { it.isJsonPrimitive }?.asString
            // Results are matched by position, so a reordered answer is refused.
            if (!eventId.equals(batch.eventIds[index], ignoreCase = true)) return null
            when (result.get("status")?.takeIf { it.isJsonPrimitive }?.asString) {
                "accepted" -> Unit
                "rejected" -> rejections += ErrorInfo(
                    code,
                    result.get("message")?.takeIf { it.isJsonPrimitive }?.asString,
                    result.get("code")?.takeIf { it.isJsonPrimitive }?.asString ?: "rejected",
                )
                else -> return null
            }
        }
        // With no rejections this still returns PartiallyRejected, with an empty list.
        return IngestResult.PartiallyRejected(batch.storageIds, rejections)
    }
}
