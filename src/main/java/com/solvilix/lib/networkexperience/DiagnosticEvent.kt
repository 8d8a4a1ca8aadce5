/*
 * Holds one finished diagnostic as an immutable record built only through the companion's create.
 * create copies request context from a NetworkRequestEvent, identifiers and a send timestamp from
 * a DiagnosticEvent2, and the measured outcome from ResolutionMetrics. On the way it derives a
 * five-minute time bucket and a confirmation label. The private fields are readable only through
 * the matching getters, so nothing changes after construction.
 */
package com.solvilix.lib.networkexperience

/**
 * The constructor is private, so create is the only way to build an instance; all values are fixed
 * at that point and there are no setters.
 */
class DiagnosticEvent private constructor(
    private val eventId: String,
    private val timestamp: String,
    private val app: ConfigRequest,
    private val deviceInfo: DeviceInfo2,
    private val configVersion: String,
    private val diagnosticId: String,
    private val sourceRequestId: String,
    private val target: ClassifiedTarget,
    private val method: HttpMethod,
    private val requestType: RequestType,
    private val failureStage: FailureStage,
    private val networkEpoch: Long,
    private val ipType: NetworkAddressFamily,
    private val resolverSource: ResolverSource,
    private val sourceOccurredAt: String,
    private val timeBucket: String,
    private val originalOutcome: String,
    private val resolutionOutcome: NetworkDiagnosticResolutionOutcome,
    private val confirmation: String,
    private val latencyMs: Double,
    private val transferredBytes: Int?
) {
    /**
     * Exposes the stored ipType under another name; the value is the one copied from
     * source.networkInfo.addressFamily.
     */
    val addressFamily: NetworkAddressFamily
        get() = ipType

    val appValue: ConfigRequest
        get() = app

    val sourceOccurredAtValue: String
        get() = sourceOccurredAt

    val resolutionOutcomeValue: NetworkDiagnosticResolutionOutcome
        get() = resolutionOutcome

    val confirmationValue: String
        get() = confirmation

    val latencyMsValue: Double
        get() = latencyMs

    val eventIdValue: String
        get() = eventId

    val transferredBytesValue: Int?
        get() = transferredBytes

    val timeBucketValue: String
        get() = timeBucket

    val resolverSourceValue: ResolverSource
        get() = resolverSource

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

    val networkEpochValue: Long
        get() = networkEpoch

    val targetValue: ClassifiedTarget
        get() = target

    val deviceInfoValue: DeviceInfo2
        get() = deviceInfo

    val sourceRequestIdValue: String
        get() = sourceRequestId

    val diagnosticIdValue: String
        get() = diagnosticId

    val configVersionValue: String
        get() = configVersion
    /**
     * create adds no checks of its own and only reads its inputs: failureStage comes from
     * source.terminalResult, and the network epoch, address family and resolver source come from
     * source.networkInfo.
     */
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
            // The bucket rounds startMillis down to a multiple of 300_000 ms with floorDiv, so
            // negatives round toward minus infinity: 1_000_123_456 gives 3_333 and a bucket of
            // 999_900_000, while -1 gives -300_000. confirmation is "confirmed" only when
            // comparison.outcome is SUCCESS; every other outcome maps to "insufficient".
            return DiagnosticEvent(
                eventId = metadata.eventId,
                timestamp = codec.toIsoString(metadata.timestamp),
                app = source.app,
                deviceInfo = source.deviceInfo,
                configVersion = source.configVersion,
                diagnosticId = metadata.diagnosticId,
                sourceRequestId = source.requestId,
                target = source.target,
                method = source.method,
                requestType = source.requestType,
                failureStage = source.terminalResult.failureStage,
                networkEpoch = source.networkInfo.networkEpoch,
                ipType = source.networkInfo.addressFamily,
                resolverSource = source.networkInfo.resolverSource,
                sourceOccurredAt = source.clientOccurredAt,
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
                transferredBytes = comparison.transferredBytes
            )
        }
    }
}
