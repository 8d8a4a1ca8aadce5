/*
 * Builds an immutable network_request event from an ExperienceContext and RequestMetadata. It
 * copies the attempt snapshot's method, protocol, result, timings, DNS answer, address-family and
 * fallback facts, cache state and byte counts, together with the metadata's identifiers and sample
 * decision. The constructor is private, so create is the only way to build an instance, and create
 * stores a timing for every RequestStage value. Stage timings and address families are copied at
 * construction, so later changes to the source collections do not show through.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

class NetworkRequestEvent private constructor(
    val schemaVersion: String,
    val eventName: String,
    val eventId: String,
    val clientOccurredAt: String,
    val app: ConfigRequest,
    val deviceInfo: DeviceInfo2,
    val configVersion: String,
    val requestId: String,
    val logicalRequestId: String,
    val method: HttpMethod,
    val target: ClassifiedTarget,
    val requestType: RequestType,
    val protocol: NetworkProtocol,
    val networkInfo: NetworkSnapshot,
    val terminalResult: TerminalResult,
    val totalDurationMs: Int,
    stages: Map<RequestStage, StageRecord>,
    val attemptCount: Int,
    val redirectCount: Int,
    val reuseState: ConnectionReuseState,
    val dnsAnswerHasA: Boolean,
    val dnsAnswerHasAaaa: Boolean,
    val dnsAnswerFamily: AddressFamily,
    addressFamilyList: List<AddressFamily>,
    val fallbackFromFamily: AddressFamily?,
    val fallbackToFamily: AddressFamily?,
    val fallbackResult: FallbackResult,
    val attemptVisibility: AttemptVisibility,
    val cacheState: CacheState,
    val requestBytes: Long,
    val responseBytes: Long,
    val sampleDecision: SampleDecision
) {
    /**
     * The map is private, so callers reach timings only through getStageTiming.
     */
    private val stageTimings: Map<RequestStage, StageRecord> = stages.toMap()
    /**
     * The list is copied into a new ArrayList and then wrapped read-only, so neither the source
     * list nor readers of this property can change it.
     */
    val addressFamilies: List<AddressFamily> = Collections.unmodifiableList(ArrayList(addressFamilyList))

    /**
     * Throws IllegalArgumentException when the stage has no entry.
     */
    fun getStageTiming(stage: RequestStage): StageRecord = requireNotNull(stageTimings[stage]) {
        "event is missing a required stage timing"
    }

    internal companion object {
        fun create(observation: ExperienceContext, metadata: RequestMetadata): NetworkRequestEvent {
            val attempt = observation.snapshot
            return NetworkRequestEvent(
                schemaVersion = "1.0.0",
                eventName = "network_request",
                eventId = metadata.eventId,
                clientOccurredAt = DateFormats.utcTimestamp(attempt.startedAtMs),
                app = ConfigRequest.fromConfig(metadata.app),
                deviceInfo = metadata.deviceInfo,
                configVersion = metadata.configVersion,
                requestId = metadata.requestId,
                logicalRequestId = metadata.traceId,
                method = attempt.method,
                target = observation.target,
                requestType = observation.target.requestType,
                protocol = attempt.protocol,
                networkInfo = observation.network,
                terminalResult = attempt.result,
                totalDurationMs = attempt.totalDurationMs,
                stages = RequestStage.values().associateWith(attempt::getStageTiming),
                attemptCount = attempt.attemptCount,
                redirectCount = attempt.redirectCount,
                reuseState = attempt.connectionReuseState,
                dnsAnswerHasA = attempt.dnsAnswerHasA,
                dnsAnswerHasAaaa = attempt.dnsAnswerHasAaaa,
                dnsAnswerFamily = attempt.dnsAnswerFamily,
                addressFamilyList = attempt.connectAttemptFamilies,
                fallbackFromFamily = attempt.fallbackFromFamily,
                fallbackToFamily = attempt.fallbackToFamily,
                fallbackResult = attempt.fallbackResult,
                attemptVisibility = attempt.attemptVisibility,
                cacheState = attempt.cacheState,
                requestBytes = attempt.requestBytes,
                responseBytes = attempt.responseBytes,
                sampleDecision = metadata.sampleDecision
            )
        }
    }
}
