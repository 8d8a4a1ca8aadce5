package com.solvilix.lib.networkexperience

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats epoch milliseconds as a calendar date in Asia/Shanghai or as a UTC ISO-8601 timestamp
 * with milliseconds. A new SimpleDateFormat is made per call, so no formatter instance is shared
 * between threads.
 */
internal object DateFormats {
    private val utcZone: TimeZone = TimeZone.getTimeZone("UTC")
    private val shanghaiZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Shanghai is UTC+8, so 0 gives "1970-01-01" and 1970-01-01T20:00Z already gives "1970-01-02".
     */
    fun shanghaiDate(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = shanghaiZone }.format(Date(millis))

    /**
     * 0 gives "1970-01-01T00:00:00.000Z".
     */
    fun utcTimestamp(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = utcZone }.format(Date(millis))
}
