/*
 * Builds version-0 trace headers, reusing the given SentryId as the trace id or else a fresh
 * dashless UUID. The flag is 1 when sampled and 0 otherwise.
 */
package trace.header

import io.sentry.protocol.SentryId
import java.util.UUID

object TraceHeaderFactory {

    private fun generateTraceId(): String {
        return UUID.randomUUID().toString().replace("-", "")
    }

    private fun generateSpanId(): String {
        val rawId =  UUID.randomUUID().toString()
        // A dashless UUID has 32 characters, so taking 16 from index 3 always stays in range.
        return rawId.replace("-", "").substring(3, 3 + 16)
    }

    private fun sampledFlag(sampled: Boolean): Int {
        return if (sampled) 0x1 else 0x00
    }

    fun create(sentryId: SentryId?, sampled: Boolean): TraceHeader {
        val traceId = sentryId?.toString() ?: generateTraceId()
        val spanId = generateSpanId()
        val flag = sampledFlag(sampled)
        return TraceHeader(0, traceId, spanId, flag)
    }
}
