/*
 * Converts epoch milliseconds to and from one canonical UTC form with milliseconds and a trailing
 * Z, and formats calendar dates in the Asia/Shanghai zone. A new SimpleDateFormat is built per
 * call because SimpleDateFormat is not thread-safe.
 */
package com.solvilix.lib.networkexperience

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object TimestampCodec {
    private val shanghaiTimeZone = TimeZone.getTimeZone("Asia/Shanghai")
    private val isoTimestampPattern = Regex(
        "^[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z$",
    )

    private fun createIsoFormat(): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }

    fun toIsoString(epochMillis: Long): String {
        val value = createIsoFormat().format(Date(epochMillis))
        // Years beyond four digits produce a longer year field that fails the pattern, so such
        // instants throw instead of producing off-contract text.
        require(isoTimestampPattern.matches(value)) {
            "timestamp is outside Contract v1 date-time range"
        }
        return value
    }

    fun parseIsoString(value: String): Long {
        // The regex rejects offsets, missing milliseconds and other non-canonical forms before
        // parsing.
        require(isoTimestampPattern.matches(value)) {
            "source timestamp is not canonical Contract v1 date-time"
        }
        val position = ParsePosition(0)
        val parsed = createIsoFormat().apply { isLenient = false }.parse(value, position)
        // Non-lenient parsing rejects out-of-range fields such as month 13, and the index check
        // makes sure the whole string was consumed.
        require(parsed != null && position.index == value.length) {
            "source timestamp is invalid"
        }
        return parsed.time
    }

    /**
     * Uses Shanghai time, UTC+8, so an instant at 16:00 UTC or later already falls on the next
     * calendar day.
     */
    fun toDateString(epochMillis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply {
                timeZone = shanghaiTimeZone
                isLenient = false
            }
            .format(Date(epochMillis))
}
