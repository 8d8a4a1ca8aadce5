/*
 * Reads an OkHttp response body into a byte array, stopping at maxBytes or at end of stream, and
 * closes the body's stream when done.
 */
package com.solvilix.lib.networkexperience

import java.io.ByteArrayOutputStream
import java.io.IOException
import okhttp3.ResponseBody

@Throws(IOException::class)
fun readUpTo(body: ResponseBody, maxBytes: Int): ByteArray = readUpToBytes(body, maxBytes)

@Throws(IOException::class)
private fun readUpToBytes(body: ResponseBody, maxBytes: Int): ByteArray {
    return body.byteStream().use { stream ->
        val output = ByteArrayOutputStream(minOf(body.contentLength().coerceAtLeast(0L), maxBytes.toLong()).toInt())
        val buffer = ByteArray(BufferSize)
        while (output.size() < maxBytes) {
            // Each read is capped at the remaining allowance, so with maxBytes 10000 the reads ask
            // for 8192 and then 1808, and the output never exceeds the limit.
            val read = stream.read(buffer, 0, minOf(buffer.size, maxBytes - output.size()))
            if (read == -1) {
                break
            }
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
}

private const val BufferSize = 8 * 1024
