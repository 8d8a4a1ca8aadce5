/*
 * Checks that a string is a UUID in canonical text form and passes JSON object parsing on to the
 * strict parser.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonObject
import java.util.UUID

internal object UuidValidator {
    fun isUuid(value: String): Boolean = runCatching {
        // The round trip rejects loose forms that fromString accepts, while ignoreCase still
        // allows upper-case hex.
        UUID.fromString(value).toString().equals(value, ignoreCase = true)
    }.getOrDefault(false)

    fun parseJsonObject(text: String): JsonObject? =
        StrictJsonParser.parseObject(text)
}
