package com.solvilix.lib.networkexperience

/**
 * Immutable once built. Fields are read only through the *Value getters.
 */
class DiagnosticEvent private constructor(
    private val eventId: String,
    private val timestamp: String,
    private val networkInfo: ConfigRequest,
    private val deviceInfo: DeviceInfo2,
    private val clientId: String,
    private val sessionId: String,
    private val hostname: String,
    private val requestId: ClassifiedTarget,
    private val method: HttpMethod,
    private val requestType: RequestType,
    private val failureStage: FailureStage,
    private val time: Long,
    private val ipType: NetworkAddressFamily,
    private val dnsType: ResolverSource,
    private val hostHash: String,
    private val timeBucket: String,
    private val originalOutcome: String,
    private val resolutionOutcome: NetworkDiagnosticResolutionOutcome,
    private val confirmation: String,
    private val latencyMs: Double,
    private val attemptCount: Int?
) {
    val addressFamily: NetworkAddressFamily
        get() = ipType

    val networkInfoValue: ConfigRequest
        get() = networkInfo

    val hostHashValue: String
        get() = hostHash

    val resolutionOutcomeValue: NetworkDiagnosticResolutionOutcome
        get() = resolutionOutcome

    val confirmationValue: String
        get() = confirmation

    val latencyMsValue: Double
        get() = latencyMs

    val eventIdValue: String
        get() = eventId

    val attemptCountValue: Int?
        get() = attemptCount

    val timeBucketValue: String
        get() = timeBucket

    val resolverSourceValue: ResolverSource
        get() = dnsType

    val timestampValue: String
        get() = timestamp

    val originalOutcomeValue: String
        get() = originalOutcome

    val requestTypeValue: RequestType
        get() = requestType

    val failureStageValue: FailureStage
        get() = failureStage

    val httpMethodValue: HttpMethod
        get() = method

    val startEpochMillisValue: Long
        get() = time

    val requestContextValue: ClassifiedTarget
        get() = requestId

    val deviceInfoValue: DeviceInfo2
        get() = deviceInfo

    val hostnameValue: String
        get() = hostname

    val sessionIdValue: String
        get() = sessionId

    val clientNameValue: String
        get() = clientId
    companion object {
        /**
         * The event timestamp comes from metadata.timestamp. The time bucket comes from
         * startMillis, so the two can differ.
         */
        fun create(
            source: NetworkRequestEvent,
            metadata: DiagnosticEvent2,
            comparison: ResolutionMetrics,
            startMillis: Long,
            originalOutcome: String
        ): DiagnosticEvent {
            val codec = TimestampCodec
            // timeBucket floors startMillis to a 300,000 ms (5-minute) boundary. For example,
            // 1,000,000 becomes 900,000. floorDiv makes -1 become -300,000 rather than 0.
            // confirmation is "confirmed" only for SUCCESS; every other outcome is "insufficient".
            return DiagnosticEvent(
                eventId = metadata.eventId,
                timestamp = codec.toIsoString(metadata.timestamp),
                networkInfo = source.app,
                deviceInfo = source.deviceInfo,
                clientId = source.configVersion,
                sessionId = metadata.diagnosticId,
                hostname = source.requestId,
                requestId = source.target,
                method = source.method,
                requestType = source.requestType,
                failureStage = source.terminalResult.failureStage,
                time = source.networkInfo.timestampMillis,
                ipType = source.networkInfo.addressFamily,
                dnsType = source.networkInfo.resolverSource,
                hostHash = source.clientOccurredAt,
                timeBucket = codec.toIsoString(
                    Math.floorDiv(startMillis, 300_000L) * 300_000L
                ),
                originalOutcome = originalOutcome,
                resolutionOutcome = comparison.outcome,
                confirmation = if (comparison.outcome == NetworkDiagnosticResolutionOutcome.SUCCESS) {
                    "confirmed"
                } else {
                    "insufficient"
                },
                latencyMs = comparison.elapsedMilliseconds,
                attemptCount = comparison.transferredBytes
            )
        }
    }
}
