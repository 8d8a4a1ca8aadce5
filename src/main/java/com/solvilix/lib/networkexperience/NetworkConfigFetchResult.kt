/*
 * Models three fetch outcomes for network config: a full response with status, body and HTTP cache
 * headers, not modified, or unavailable.
 */
package com.solvilix.lib.networkexperience

sealed class NetworkConfigFetchResult {
    class Response private constructor(
        val statusCode: Int,
        body: ByteArray,
        val etag: String?,
        val lastModified: String?,
        val contentType: String?
    ) : NetworkConfigFetchResult() {
        /**
         * The body is copied on the way in and on every read, so neither the creator nor a reader
         * can change the stored bytes.
         */
        private val bodyCopy: ByteArray = body.copyOf()
        val body: ByteArray get() = bodyCopy.copyOf()
        /**
         * The body is left out, so logging a response never prints its content.
         */
        override fun toString(): String = "NetworkConfigFetchResult.Response(statusCode=$statusCode, body=<redacted>)"
        companion object Factory {
            fun create(statusCode: Int, body: ByteArray, etag: String?, lastModified: String?, contentType: String?): Response =
                Response(statusCode, body, etag, lastModified, contentType)
        }
    }
    object NotModified : NetworkConfigFetchResult()
    object Unavailable : NetworkConfigFetchResult()
}
