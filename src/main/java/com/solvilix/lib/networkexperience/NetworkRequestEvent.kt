package com.solvilix.lib.networkexperience

import java.util.Collections

class NetworkRequestEvent private constructor(
    val schemaVersion: String,
    val eventName: String,
    val appId: String,
    val host: String,
    val config: ConfigRequest,
    val deviceInfo: DeviceInfo2,
    val sessionId: String,
    val requestId: String,
    val traceId: String,
    val method: HttpMethod,
    val target: ClassifiedTarget,
    val requestType: RequestType,
    val protocol: NetworkProtocol,
    val networkInfo: NetworkSnapshot,
    val terminalResult: TerminalResult,
    val attemptCount: Int,
    stages: Map<RequestStage, StageRecord>,
    val responseBytes: Int,
    val attemptIndex: Int,
    val reuseState: ConnectionReuseState,
    val isReused: Boolean,
    val isSecure: Boolean,
    val addressFamily: AddressFamily,
    addressFamilyList: List<AddressFamily>,
    val secondaryFamily: AddressFamily?,
    val tertiaryFamily: AddressFamily?,
    val fallbackResult: FallbackResult,
    val attemptVisibility: AttemptVisibility,
    val cacheState: CacheState,
    val startTimeNanos: Long,
    val endTimeNanos: Long,
    val sampleDecision: SampleDecision
) {
    private val stageTimings: Map<RequestStage, StageRecord> = stages.toMap()
    val addressFamilies: List<AddressFamily> = Collections.unmodifiableList(ArrayList(addressFamilyList))

    fun getStageTiming(stage: RequestStage): StageRecord = requireNotNull(stageTimings[stage]) {
        "event is missing a required stage timing"
    }

    internal companion object {
        fun create(observation: ExperienceContext, metadata: RequestMetadata): NetworkRequestEvent {
            val attempt = observation.snapshot
            return NetworkRequestEvent(
                schemaVersion = "1.0.0",
                eventName = "network_request",
                appId = metadata.eventId,
                host = DateFormats.utcTimestamp(attempt.startedAtMs),
                config = ConfigRequest.fromConfig(metadata.app),
                deviceInfo = metadata.deviceInfo,
                sessionId = metadata.configVersion,
                requestId = metadata.requestId,
                traceId = metadata.traceId,
                method = attempt.method,
                target = observation.target,
                requestType = observation.target.requestType,
                protocol = attempt.protocol,
                networkInfo = observation.network,
                terminalResult = attempt.result,
                attemptCount = attempt.totalDurationMs,
                stages = RequestStage.values().associateWith(attempt::getStageTiming),
                responseBytes = attempt.attemptCount,
                attemptIndex = attempt.connectAttempts,
                reuseState = attempt.connectionReuseState,
                isReused = attempt.keepAlive,
                isSecure = attempt.multiplexed,
                addressFamily = attempt.dnsAnswerFamily,
                addressFamilyList = attempt.connectAttemptFamilies,
                secondaryFamily = attempt.family,
                tertiaryFamily = attempt.fallbackFamily,
                fallbackResult = attempt.fallbackResult,
                attemptVisibility = attempt.attemptVisibility,
                cacheState = attempt.cacheState,
                startTimeNanos = attempt.dnsTimeMs,
                endTimeNanos = attempt.connectTimeMs,
                sampleDecision = metadata.sampleDecision
            )
        }
    }
}
