/*
 * Helpers for reading a response body up to a byte cap, and for tagging requests with
 * SharedInstance and recognizing them by that tag.
 */
package com.solvilix.lib.networkexperience

import okhttp3.Request
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream
import java.io.IOException

@Throws(IOException::class)
internal fun ResponseBody.readBytes(limit: Int): ByteArray =
    readBounded(limit)

/**
 * Compares by identity, so only a request tagged with that exact SharedInstance object matches.
 */
internal fun hasFeedbackTag(request: Request): Boolean =
    request.tag() === SharedInstance

internal fun Request.Builder.withFeedbackTag(): Request.Builder =
    this.tag(SharedInstance)

// Reads at most [limit] bytes of the body.
@Throws(IOException::class)
private fun ResponseBody.readBounded(limit: Int): ByteArray {
    return byteStream().use { stream ->
        val output = ByteArrayOutputStream(minOf(contentLength().coerceAtLeast(0L), limit.toLong()).toInt())
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        // Reads never exceed the cap; bytes past it stay unread and the stream is closed by use.
        while (output.size() < limit) {
            val bytesRead = stream.read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (bytesRead == -1) {
                break
            }
            output.write(buffer, 0, bytesRead)
        }
        output.toByteArray()
    }
}
