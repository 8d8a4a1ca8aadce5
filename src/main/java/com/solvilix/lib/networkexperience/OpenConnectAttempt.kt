/*
 * Start time in nanoseconds, plus a mutable flag marking the connect timing as recorded.
 */
package com.solvilix.lib.networkexperience

internal data class OpenConnectAttempt(
    val startedNanos: Long,
    var connectTimingRecorded: Boolean = false,
)
