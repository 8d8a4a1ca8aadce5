/*
 * Posts gzipped event batches to the batch ingest endpoint under a base URL and reports an
 * IngestResult for each batch to a listener. create builds the fixed URL once, and enqueue starts
 * an asynchronous OkHttp call and returns a handle that wraps it. Each call gets its own
 * AtomicBoolean, so whichever of onFailure or onResponse arrives first is the only result
 * delivered.
 */
package com.solvilix.lib.networkexperience

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class EventBatchUploader private constructor(
    private val url: HttpUrl,
    private val callFactory: okhttp3.Call.Factory,
) {
    companion object {
        private val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()

        fun create(baseUrl: HttpUrl, callFactory: okhttp3.Call.Factory): EventBatchUploader {
            // addPathSegments splits the text on '/', so the path is added as segments after the
            // base URL's path, with the colon kept inside the last segment.
            val url = baseUrl.newBuilder().addPathSegments("v1/network/events:batchIngest").build()
            return EventBatchUploader(url, callFactory)
        }

        // Delivers at most one result per call; failures thrown by the listener are swallowed.
        private fun deliver(delivered: AtomicBoolean, callback: BatchCallbackListener, result: IngestResult) {
            if (!delivered.compareAndSet(false, true)) return
            try {
                callback.onResult(result)
            } catch (e: Throwable) {
            }
        }
    }

    fun enqueue(batch: EventBatch, callback: BatchCallbackListener): NetworkIngestHandle {
        val request = Request.Builder()
            .url(url)
            .post(batch.gzip.toRequestBody(JSON_MEDIA_TYPE))
            .header("Accept", "application/json")
            .header("Content-Encoding", "gzip")
            .tag(SharedInstance)
            .build()
        val call = callFactory.newCall(request)
        val delivered = AtomicBoolean(false)
        call.enqueue(BatchCallback(delivered, callback, batch))
        return NetworkIngestCall(call)
    }

    private class BatchCallback(
        private val delivered: AtomicBoolean,
        private val callback: BatchCallbackListener,
        private val batch: EventBatch,
    ) : Callback {
        override fun onFailure(call: okhttp3.Call, e: IOException) { deliver(delivered, callback, IngestResult.RetryScheduled(batch, null, NetworkIngestRetryReason.NETWORK_FAILURE)) }

        override fun onResponse(call: okhttp3.Call, response: Response) { response.use {
            // Skips reading the body once a result has already been delivered for this call.
            if (delivered.get()) return@use
            val parsed = try {
                // At most 65537 bytes are read, which lets a body longer than 65536 bytes be told
                // apart from one of exactly that size; a missing body becomes an empty array.
                val body = response.body?.let { readUpTo(it, 65537) } ?: ByteArray(0)
                BatchResponseParser.fromHttpResponse(batch, response.code, body, response.header("Retry-After"))
            } catch (e: IOException) {
                IngestResult.RetryScheduled(batch, null, NetworkIngestRetryReason.NETWORK_FAILURE)
            }
            deliver(delivered, callback, parsed)
        } }
    }
}
