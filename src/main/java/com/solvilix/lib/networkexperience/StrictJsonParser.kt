/*
 * Parses text into a Gson JsonObject more strictly than Gson alone and returns null instead of
 * throwing on any rejection. parseObject first scans the raw text for unescaped control characters
 * inside strings and for bare words other than lowercase true, false and null, then reads with a
 * non-lenient JsonReader through readElement and readObject, which cap nesting, refuse duplicate
 * keys and unpaired surrogates, and wrap numbers as RawJsonNumber. The document must be a single
 * object with nothing after it.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader

internal object StrictJsonParser {
    private val KEYWORDS = setOf("true", "false", "null")

    fun parseObject(text: String): JsonObject? = try {
        require(!hasControlCharacter(text)) { "JSON strings must escape control characters" }
        require(!hasNonStandardLiteral(text)) { "JSON keywords must use their RFC 8259 lowercase spelling" }
        // Non-lenient mode makes the reader refuse syntax Gson otherwise tolerates, such as
        // comments, single quotes and unquoted names.
        val reader = JsonReader(StringReader(text)).apply { isLenient = false }
        val value = readElement(reader, 0)
        if (reader.peek() != JsonToken.END_DOCUMENT || !value.isJsonObject) null else value.asJsonObject
    } catch (error: Throwable) {
        null
    }

    /**
     * Tracks whether the scan is inside a string literal; a char at or below 0x1f there fails even
     * right after a backslash, while control whitespace between tokens is left to the reader.
     */
    private fun hasControlCharacter(value: String): Boolean {
        var inString = false
        var escaped = false
        value.indices.forEach { index ->
            val current = value[index]
            if (!inString) {
                if (current == '"') inString = true
            } else {
                if (current.code <= 0x1f) return true
                when {
                    escaped -> escaped = false
                    current == '\\' -> escaped = true
                    current == '"' -> inString = false
                }
            }
        }
        return false
    }

    /**
     * Outside strings each run of ASCII letters is a word that must be in KEYWORDS, so "[TRUE]"
     * finds "TRUE" and returns true.
     */
    private fun hasNonStandardLiteral(value: String): Boolean {
        var inString = false
        var escaped = false
        var index = 0
        while (index < value.length) {
            val current = value[index]
            if (inString) {
                when {
                    escaped -> escaped = false
                    current == '\\' -> escaped = true
                    current == '"' -> inString = false
                }
                index++
            } else when {
                current == '"' -> {
                    inString = true
                    index++
                }
                isAsciiLetter(current) -> {
                    // An e or E right after a digit, as in 1e5, is an exponent and is skipped
                    // alone so it is not read as a word.
                    val isNumberExponent = (current == 'e' || current == 'E') &&
                        index > 0 && value[index - 1] in '0'..'9'
                    if (isNumberExponent) {
                        index++
                    } else {
                        var end = index
                        while (end < value.length && isAsciiLetter(value[end])) end++
                        if (value.substring(index, end) !in KEYWORDS) return true
                        index = end
                    }
                }
                else -> index++
            }
        }
        return false
    }

    private fun isAsciiLetter(value: Char): Boolean = value in 'a'..'z' || value in 'A'..'Z'

    /**
     * Each container raises depth by one for its children, so the top object starts at 0 and any
     * value inside 64 nested containers is refused.
     */
    private fun readElement(reader: JsonReader, depth: Int): JsonElement {
        require(depth < 64) { "JSON nesting is too deep" }
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObject(reader, depth + 1)
            JsonToken.BEGIN_ARRAY -> JsonArray().also {
                reader.beginArray()
                while (reader.hasNext()) it.add(readElement(reader, depth + 1))
                reader.endArray()
            }
            JsonToken.STRING -> JsonPrimitive(validateSurrogates(reader.nextString()))
            // Numbers are taken as text with nextString and wrapped in RawJsonNumber rather than
            // converted here.
            JsonToken.NUMBER -> JsonPrimitive(RawJsonNumber(reader.nextString()))
            JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
            JsonToken.NULL -> reader.nextNull().let { JsonNull.INSTANCE }
            else -> throw IllegalArgumentException("invalid JSON token")
        }
    }

    private fun readObject(reader: JsonReader, depth: Int): JsonObject {
        val result = JsonObject()
        val names = HashSet<String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val name = validateSurrogates(reader.nextName())
            // add returns false for a key already seen, so {"a":1,"a":2} fails instead of the
            // later value replacing the earlier.
            require(names.add(name)) { "duplicate JSON object key" }
            result.add(name, readElement(reader, depth))
        }
        reader.endObject()
        return result
    }

    private fun validateSurrogates(value: String): String {
        var index = 0
        while (index < value.length) {
            val unit = value[index]
            when {
                Character.isHighSurrogate(unit) -> {
                    require(index + 1 < value.length && Character.isLowSurrogate(value[index + 1])) {
                        "JSON string contains an unpaired high surrogate"
                    }
                    index += 2
                }
                Character.isLowSurrogate(unit) -> throw IllegalArgumentException("JSON string contains an unpaired low surrogate")
                else -> index++
            }
        }
        return value
    }
}
