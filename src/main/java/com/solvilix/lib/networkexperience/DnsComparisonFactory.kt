package com.solvilix.lib.networkexperience

/**
 * Builds a DNS comparison diagnostic from a failed request, throwing IllegalArgumentException on
 * any broken precondition before delegating to DiagnosticEvent.create.
 */
internal object DnsComparisonFactory {
    fun createDnsComparison(
        sourceEvent: NetworkRequestEvent,
        metadata: DiagnosticEvent2,
        comparison: ResolutionMetrics
    ): DiagnosticEvent {
        val source = sourceEvent.networkInfo.resolverSource
        require(
            source == ResolverSource.SYSTEM_DNS || source == ResolverSource.CACHED_DNS
        ) { "source resolver is not eligible for an HTTPDNS comparison" }
        // Only two exact triples qualify: DNS stage, NETWORK_TIMEOUT and DNS_TIMEOUT give
        // "timeout"; DNS stage, NETWORK_ERROR and DNS_FAILURE give "error"; any mix, such as a
        // timeout state with DNS_FAILURE, throws.
        val error = when {
            sourceEvent.terminalResult.failureStage == FailureStage.DNS &&
                sourceEvent.terminalResult.terminalState == TerminalState.NETWORK_TIMEOUT &&
                sourceEvent.terminalResult.errorCategory == ErrorCategory.DNS_TIMEOUT -> "timeout"
            sourceEvent.terminalResult.failureStage == FailureStage.DNS &&
                sourceEvent.terminalResult.terminalState == TerminalState.NETWORK_ERROR &&
                sourceEvent.terminalResult.errorCategory == ErrorCategory.DNS_FAILURE -> "error"
            else -> throw IllegalArgumentException("source event is not a DNS failure or timeout")
        }
        val sourceInstant = TimestampCodec.parseIsoString(sourceEvent.clientOccurredAt)
        require(
            metadata.timestamp >= sourceInstant
        ) { "diagnostic cannot precede its source request" }
        // The date string of the diagnostic's timestamp must equal the source request's device
        // token day.
        require(
            sourceEvent.deviceInfo.deviceTokenDay == TimestampCodec.toDateString(metadata.timestamp)
        ) { "diagnostic occurrence does not belong to the source device token day" }
        return DiagnosticEvent.create(sourceEvent, metadata, comparison, sourceInstant, error)
    }
}
