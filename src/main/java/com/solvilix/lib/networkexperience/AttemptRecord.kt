/*
 * Holds one immutable record of a single request attempt: method, host, timing, protocol, outcome,
 * DNS answer and address-family fallback details, cache state and byte counts. Callers build it
 * only through the companion's create, which passes every argument unchanged to the private
 * constructor. The init block rejects out-of-range durations. The stage map and connect-family
 * list are copied, so later changes to the caller's collections do not reach the record.
 * getStageTiming fills any missing stage with an UNAVAILABLE record.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

class AttemptRecord private constructor(
    val method: HttpMethod,
    val host: String,
    val startedAtMs: Long,
    private val endedAtMs: Long,
    val totalDurationMs: Int,
    val protocol: NetworkProtocol,
    val result: TerminalResult,
    stageTimings: Map<RequestStage, StageRecord>,
    val attemptCount: Int,
    val redirectCount: Int,
    val connectionReuseState: ConnectionReuseState,
    val dnsAnswerHasA: Boolean,
    val dnsAnswerHasAaaa: Boolean,
    val dnsAnswerFamily: AddressFamily,
    connectAttemptFamilies: List<AddressFamily>,
    val fallbackFromFamily: AddressFamily?,
    val fallbackToFamily: AddressFamily?,
    val fallbackResult: FallbackResult,
    val attemptVisibility: AttemptVisibility,
    val cacheState: CacheState,
    val requestBytes: Long,
    val responseBytes: Long,
) {
    init {
        // Initializers run in declaration order, so this check fails before any copying happens;
        // for example 600000 passes, while -1 or 600001 throws IllegalArgumentException.
        require(totalDurationMs in 0..600000) {
            "totalDurationMs is outside Contract v1 bounds"
        }
    }

    private val stageTimings: Map<RequestStage, StageRecord> = stageTimings.toMap()
    /**
     * The list is copied into a new ArrayList and then wrapped, so readers of this property cannot
     * add or remove families.
     */
    val connectAttemptFamilies: List<AddressFamily> =
        Collections.unmodifiableList(ArrayList(connectAttemptFamilies))

    // Stages without a recorded timing report UNAVAILABLE.
    fun getStageTiming(stage: RequestStage): StageRecord =
        stageTimings[stage] ?: StageRecord(StageState.UNAVAILABLE)

    companion object AttemptRecordBuilder {
        // No check happens here beyond the duration bound in init; endedAtMs is stored but kept
        // private.
        fun create(
            method: HttpMethod,
            host: String,
            startedAtMs: Long,
            endedAtMs: Long,
            totalDurationMs: Int,
            protocol: NetworkProtocol,
            result: TerminalResult,
            stageTimings: Map<RequestStage, StageRecord>,
            attemptCount: Int,
            redirectCount: Int,
            connectionReuseState: ConnectionReuseState,
            dnsAnswerHasA: Boolean,
            dnsAnswerHasAaaa: Boolean,
            dnsAnswerFamily: AddressFamily,
            connectAttemptFamilies: List<AddressFamily>,
            fallbackFromFamily: AddressFamily?,
            fallbackToFamily: AddressFamily?,
            fallbackResult: FallbackResult,
            attemptVisibility: AttemptVisibility,
            cacheState: CacheState,
            requestBytes: Long,
            responseBytes: Long,
        ): AttemptRecord = AttemptRecord(
            method,
            host,
            startedAtMs,
            endedAtMs,
            totalDurationMs,
            protocol,
            result,
            stageTimings,
            attemptCount,
            redirectCount,
            connectionReuseState,
            dnsAnswerHasA,
            dnsAnswerHasAaaa,
            dnsAnswerFamily,
            connectAttemptFamilies,
            fallbackFromFamily,
            fallbackToFamily,
            fallbackResult,
            attemptVisibility,
            cacheState,
            requestBytes,
            responseBytes,
        )
    }
}
