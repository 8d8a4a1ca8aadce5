/*
 * Resolves a diagnostic query through the DNS SDK and reports one ResolutionMetrics per request.
 * Three sources race to finish it: the SDK callback, a deadline timer on the shared scheduler, and
 * the returned Cancelable. A single AtomicBoolean lets only the first of them report. Missing or
 * invalid credentials report UNAVAILABLE before handle returns, and synchronous exceptions report
 * ERROR. The callback may run on the caller's thread, the scheduler thread or the SDK's thread.
 */
package com.solvilix.lib.networkexperience.bizcore

import com.solvilix.lib.networkexperience.Cancelable
import com.solvilix.lib.networkexperience.ConfigListener
import com.solvilix.lib.networkexperience.DiagnosticQuery
import com.solvilix.lib.networkexperience.NetworkDiagnosticQueryFamily
import com.solvilix.lib.networkexperience.NetworkDiagnosticResolutionOutcome
import com.solvilix.lib.networkexperience.RequestHandler
import com.solvilix.lib.networkexperience.ResolutionMetrics
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil

/**
 * Runs diagnostic lookups through the EMAS HTTPDNS SDK, bounded by the request's timeout.
 * Each request reports exactly one outcome to its callback.
 */
internal class EMASHTTPDNSDiagnosticResolver(
    private val credentials: () -> Credentials?,
    private val sdk: DnsResolver,
    private val scheduler: ScheduledExecutorService,
    private val monotonicMilliseconds: () -> Double,
) : RequestHandler {
    override fun handle(request: DiagnosticQuery, callback: ConfigListener): Cancelable {
        val started = monotonicMilliseconds()
        val completed = AtomicBoolean(false)
        val timer = AtomicReference<ScheduledFuture<*>?>()
        // Shared by every completion path; it decides the final outcome and invokes the callback.
        fun complete(
            outcome: NetworkDiagnosticResolutionOutcome,
            result: DnsResult? = null,
        ) {
            // Only the first caller proceeds. A later cancel, timer firing or SDK answer does
            // nothing.
            if (!completed.compareAndSet(false, true)) return
            // Cancels without interrupting, so a timer that is itself calling complete is not
            // disturbed.
            timer.get()?.cancel(false)
            val elapsed = monotonicMilliseconds() - started
            // CANCELLED is kept as is. Any other outcome that arrives at or after the timeout
            // becomes TIMEOUT; for example, with a 1000 ms timeout, a SUCCESS at 1000.4 ms is
            // reported as TIMEOUT.
            val boundedOutcome = when {
                outcome == NetworkDiagnosticResolutionOutcome.CANCELLED -> outcome
                elapsed >= request.timeoutMilliseconds -> NetworkDiagnosticResolutionOutcome.TIMEOUT
                else -> outcome
            }
            // Failures thrown by the caller's callback are ignored.
            runCatching {
                // Each address flag is true only for SUCCESS with the matching family and address
                // type, so a result upgraded to TIMEOUT reports both as false. Elapsed time is
                // clamped to 0–3000 ms, and NaN or infinity becomes 0; for example, 4500 becomes
                // 3000 and -2 becomes 0.
                callback.onResult(
                    ResolutionMetrics(
                        boundedOutcome,
                        boundedOutcome == NetworkDiagnosticResolutionOutcome.SUCCESS &&
                            request.family == NetworkDiagnosticQueryFamily.IPV4 &&
                            result?.hasIpv4 == true,
                        boundedOutcome == NetworkDiagnosticResolutionOutcome.SUCCESS &&
                            request.family == NetworkDiagnosticQueryFamily.IPV6 &&
                            result?.hasIpv6 == true,
                        elapsed.takeIf(Double::isFinite)?.coerceIn(0.0, 3_000.0) ?: 0.0,
                        // the SDK does not report how many bytes its lookup moved
                        null,
                    ),
                )
            }
        }

        // Created before any work so that every path can return it. Invoking it reports CANCELLED
        // unless an outcome was already reported.
        val cancelable = Cancelable { complete(NetworkDiagnosticResolutionOutcome.CANCELLED) }
        // An exception from the supplier is treated like a missing credential.
        val credential = try {
            credentials()?.takeIf(Credentials::isValid)
        } catch (_: Exception) {
            null
        }
        if (credential == null) {
            complete(NetworkDiagnosticResolutionOutcome.UNAVAILABLE)
            return cancelable
        }
        try {
            // Time already spent is subtracted first. For example, with a 2000 ms timeout and
            // 150.2 ms spent, 1849.8 remains and the timer is scheduled for ceil(1849.8) = 1850
            // ms.
            val remaining = request.timeoutMilliseconds - (monotonicMilliseconds() - started)
            // A non-finite remainder, such as from a NaN timeout, or an exhausted one reports
            // TIMEOUT without starting a lookup.
            if (!remaining.isFinite() || remaining <= 0) {
                complete(NetworkDiagnosticResolutionOutcome.TIMEOUT)
                return cancelable
            }
            // Until this set happens, complete sees no timer to cancel, which is why completion is
            // checked again below.
            timer.set(
                scheduler.schedule(
                    {
                        complete(NetworkDiagnosticResolutionOutcome.TIMEOUT)
                    },
                    ceil(remaining).toLong(),
                    TimeUnit.MILLISECONDS,
                ),
            )
            // Cancellation might have won before the timer was published; never leave it running.
            if (completed.get()) {
                timer.get()?.cancel(false)
                return cancelable
            }
            // A null result, another host (case-insensitive), a cached (or expired) answer, or one
            // lacking the requested family's addresses reports UNAVAILABLE.
            sdk.resolve(credential, request) { result ->
                complete(
                    result
                        ?.takeIf { returned ->
                            returned.host.equals(request.host, ignoreCase = true) &&
                                !returned.isCached &&
                                (
                                    if (request.family == NetworkDiagnosticQueryFamily.IPV4) {
                                        // Any family other than IPV4 is checked against hasIpv6.
                                        returned.hasIpv4
                                    } else {
                                        returned.hasIpv6
                                    }
                                    )
                        }
                        ?.let { NetworkDiagnosticResolutionOutcome.SUCCESS }
                        ?: NetworkDiagnosticResolutionOutcome.UNAVAILABLE,
                    result,
                )
            }
        } catch (_: Exception) {
            // Covers failures from scheduling, such as a rejected task, and from sdk.resolve. If a
            // timer was already set, complete cancels it.
            complete(NetworkDiagnosticResolutionOutcome.ERROR)
        }
        return cancelable
    }
}
