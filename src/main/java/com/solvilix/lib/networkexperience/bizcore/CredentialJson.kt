/*
 * Shared size and timing limits, plus strict helpers. The JSON reader accepts only an object made
 * of the expected string fields. The byte and UTF-8 readers throw or return null rather than
 * accept oversized or malformed input.
 */
package com.solvilix.lib.networkexperience.bizcore

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal const val maxCredentialRefreshBytes = 8 * 1024

internal const val maxCredentialJSONBytes = 4 * 1024

internal const val maxCredentialDataBytes = 2 * 1024

internal const val credentialRefreshTimeoutSeconds = 10L

/**
 * Five minutes in milliseconds.
 */
internal const val credentialRefreshMinimumIntervalMillis = 5L * 60 * 1000

internal fun parseJsonFields(
    text: String,
    requiredFields: Set<String>,
): Map<String, String>? {
    return try {
        JsonReader(StringReader(text)).use { reader ->
            reader.isLenient = false
            reader.beginObject()
            val fields = linkedMapOf<String, String>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Rejects unknown names, repeated names and non-string values. For {"data": 1}
                // this throws, and the function returns null.
                check(
                    name in requiredFields &&
                        name !in fields &&
                        reader.peek() == JsonToken.STRING,
                )
                fields[name] = reader.nextString()
            }
            reader.endObject()
            // All expected names must appear, and nothing may follow the object.
            check(
                fields.keys == requiredFields &&
                    reader.peek() == JsonToken.END_DOCUMENT,
            )
            fields
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Reads up to one byte more than maxBytes so that overflow can be noticed. With maxBytes 2048 the
 * buffer is 2049 bytes; a longer stream leaves 2049 bytes in output, and the check fails with
 * IllegalStateException.
 */
internal fun readBounded(stream: InputStream, maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(minOf(maxBytes + 1, 4096))
    while (output.size() <= maxBytes) {
        val count = stream.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - output.size()))
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    check(output.size() <= maxBytes)
    return output.toByteArray()
}

internal fun decodeUtf8(bytes: ByteArray): String? {
    return try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: Exception) {
        null
    }
}
