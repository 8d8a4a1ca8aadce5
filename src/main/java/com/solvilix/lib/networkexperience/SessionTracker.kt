/*
 * Tracks one session's counters and when it should roll over; incrementing a counter that is at
 * Int.MAX_VALUE leaves it unchanged and sets accepting to false.
 */
package com.solvilix.lib.networkexperience

import java.util.Calendar
import java.util.TimeZone

class SessionTracker(val sessionId: String, val startTimeMillis: Long, val device: NetworkDiagnosticIdentity, val configVersion: String, val identity: RequestIdentitySnapshot,) {
    var accepting = true; var lastSeenMillis = startTimeMillis
    // Five minutes after the start, but no later than the next midnight in Shanghai.
    val rolloverMillis: Long = minOf(startTimeMillis + 300_000L, Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply {
        // A start at 23:58 Shanghai time gives midnight two minutes later, which is earlier than
        // start plus five minutes and so wins.
        timeInMillis = startTimeMillis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DATE, 1)
    }.timeInMillis)
    /**
     * Only wire values of TerminalState are keys; counting any other key throws from getValue.
     */
    val stateCounts = TerminalState.values().associate { it.wireValue to 0 }.toMutableMap()
    val sampleCounts = listOf("sampled", "priority_kept", "budget_dropped", "buffer_evicted", "upload_failed", "unsupported_field").associateWith { 0 }.toMutableMap()
    fun countState(state: String) = increment(stateCounts, state)
    fun countSample(key: String) = increment(sampleCounts, key)
    private fun increment(map: MutableMap<String, Int>, key: String) { val next = map.getValue(key).let { if (it == Int.MAX_VALUE) { accepting = false; return } else it + 1 }; map[key] = next }
}
