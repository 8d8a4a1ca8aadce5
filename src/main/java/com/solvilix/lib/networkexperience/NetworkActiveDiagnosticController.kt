/*
 * Turns observed request failures at the DNS stage into at most one active diagnostic query at a
 * time, then reports the result. submit hands an observation to a single-thread executor, and
 * offerObservation filters it, claims the activeFlight slot, fetches an identity, reserves budget
 * and starts the query through the resolver. The resolver's callback reaches handleResult, which
 * re-checks network and config state, emits a request event plus a diagnostic event as one batch,
 * triggers an upload and frees the slot. All flight bookkeeping is shared under lock, and
 * cancelPending can interrupt any stage through the generation counter and the flight's
 * cancelRequested flag.
 */
package com.solvilix.lib.networkexperience

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The public create always passes useExecutor = true; with false, submit runs offerObservation on
 * the caller's thread and returns its real outcome.
 */
class NetworkActiveDiagnosticController private constructor(
    private val config: AppInfo,
    private val contextStore: NetworkStateTracker,
    private val resolver: RequestHandler,
    private val identityProvider: NetworkDiagnosticIdentityProvider,
    private val configSnapshotProvider: () -> ContextSnapshot,
    private val budgetLedger: NetworkDiagnosticBudgetLedger,
    private val enqueueBatch: (List<ByteArray>) -> Unit,
    private val triggerUpload: () -> Unit,
    private val nowMillisProvider: () -> Long,
    private val uuidProvider: () -> String,
    useExecutor: Boolean
) : RequestObservationListener {
    companion object {
        fun create(
            config: AppInfo,
            contextStore: NetworkStateTracker,
            resolver: RequestHandler,
            identityProvider: NetworkDiagnosticIdentityProvider,
            configSnapshotProvider: () -> ContextSnapshot,
            budgetLedger: NetworkDiagnosticBudgetLedger,
            enqueueBatch: (List<ByteArray>) -> Unit,
            triggerUpload: () -> Unit,
            nowEpochMillisProvider: () -> Long,
            uuidProvider: () -> String
        ): NetworkActiveDiagnosticController =
            NetworkActiveDiagnosticController(
                config,
                contextStore,
                resolver,
                identityProvider,
                configSnapshotProvider,
                budgetLedger,
                enqueueBatch,
                triggerUpload,
                nowEpochMillisProvider,
                uuidProvider,
                useExecutor = true
            )

        /**
         * The admission thread is a daemon, so a queued or running offer does not keep the JVM
         * alive.
         */
        private fun createThread(runnable: Runnable): Thread =
            Thread(runnable, "network-experience-diagnostic-admission").apply {
                isDaemon = true
            }

        /**
         * Only observations resolved by system or cached DNS are eligible for a diagnostic.
         */
        private val resolverSources: Set<ResolverSource> = setOf(
            ResolverSource.SYSTEM_DNS,
            ResolverSource.CACHED_DNS
        )

        /**
         * Accepts the 8-4-4-4-12 hex layout with version digit 1 to 5 and variant digit 8, 9, a or
         * b, in either case.
         */
        private val uuidPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE
        )
    }

    /**
     * Guards activeFlight and the Flight fields handle, cancelRequested and started.
     */
    private val lock = Any()
    /**
     * One worker plus a queue of one; AbortPolicy makes execute throw RejectedExecutionException
     * when both are taken, which submit reports as BUSY.
     */
    private val executor: ThreadPoolExecutor? = if (useExecutor) {
        ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            ArrayBlockingQueue(1),
            ::createThread,
            ThreadPoolExecutor.AbortPolicy()
        )
    } else {
        null
    }

    /**
     * The single in-progress diagnostic; it is cleared only by releaseFlight, and only when the
     * same instance is passed.
     */
    private var activeFlight: Flight? = null
    /**
     * True from the moment submit claims a slot until its scheduled task finishes, so at most one
     * offer is pending or running on the executor.
     */
    private val scheduling = AtomicBoolean(false)

    // Bumped on cancellation so that offers scheduled before it are dropped.
    private val generation = AtomicLong()

    /**
     * SCHEDULED here only means the offer was queued; the later offer may still end as IGNORED or
     * BUSY, and that outcome is dropped.
     */
    fun submit(observation: ExperienceContext): NetworkActiveDiagnosticOfferOutcome {
        val activeExecutor = executor ?: return offerObservation(observation)
        val busy = synchronized(lock) { activeFlight != null }
        if (busy || !scheduling.compareAndSet(false, true)) {
            return NetworkActiveDiagnosticOfferOutcome.BUSY
        }
        // Captured before queueing so the task can tell whether cancelPending ran in between.
        val scheduledGeneration = generation.get()
        return try {
            activeExecutor.execute {
                try {
                    if (scheduledGeneration != generation.get()) return@execute
                    offerObservation(observation)
                    // cancelPending may have run while offerObservation was still claiming the
                    // slot and found no flight, so cancellation is repeated against the flight it
                    // just created.
                    if (scheduledGeneration != generation.get()) {
                        cancelPending()
                    }
                } catch (error: Exception) {
                    // Failures of a scheduled offer are swallowed.
                } catch (error: LinkageError) {
                } finally {
                    // Cleared in finally so a failed or skipped offer never leaves submit
                    // answering BUSY.
                    scheduling.set(false)
                }
            }
            NetworkActiveDiagnosticOfferOutcome.SCHEDULED
        } catch (error: RejectedExecutionException) {
            scheduling.set(false)
            NetworkActiveDiagnosticOfferOutcome.BUSY
        }
    }

    /**
     * Returns early when there is no flight or it is already marked. The handle may still be null
     * if attachHandle has not run; attachHandle then cancels it. A successful cancel leaves the
     * flight in place; only a throwing cancel releases it here.
     */
    fun cancelPending() {
        generation.incrementAndGet()
        val flightToCancel = synchronized(lock) {
            val flight = activeFlight ?: return
            if (flight.cancelRequested) return
            flight.cancelRequested = true
            flight to flight.handle
        }
        try {
            flightToCancel.second?.cancel()
        } catch (error: Throwable) {
            releaseFlight(flightToCancel.first)
        }
    }

    /**
     * Claims the slot before the identity and budget calls so concurrent offers get BUSY, and
     * releases it on every later IGNORED path.
     */
    private fun offerObservation(
        observation: ExperienceContext
    ): NetworkActiveDiagnosticOfferOutcome {
        val now = readNowMillis()
            ?: return NetworkActiveDiagnosticOfferOutcome.IGNORED
        val candidate = try {
            buildCandidate(observation, now)
        } catch (error: Throwable) {
            null
        } ?: return NetworkActiveDiagnosticOfferOutcome.IGNORED

        val flight = synchronized(lock) {
            if (activeFlight != null) {
                return NetworkActiveDiagnosticOfferOutcome.BUSY
            }
            Flight(candidate).also { activeFlight = it }
        }
        val ticket = try {
            // The identity is looked up for the time the observed request started, not for now.
            identityProvider.identityAt(observation.snapshot.startedAtMs)
        } catch (error: Throwable) {
            null
        }
        if (ticket == null) {
            releaseFlight(flight)
            return NetworkActiveDiagnosticOfferOutcome.IGNORED
        }
        val reservation = try {
            budgetLedger.reserve(
                ticket.dailyDeviceToken,
                observation.target,
                now,
                candidate.activeConfig.diagnosticBudget,
                candidate.rule.budgetOverride
            )
        } catch (error: Throwable) {
            null
        }
        // Anything other than BudgetDecision.Allowed, including a thrown reservation, ends the
        // offer as IGNORED.
        val allowed = reservation as? BudgetDecision.Allowed
        if (allowed == null) {
            releaseFlight(flight)
            return NetworkActiveDiagnosticOfferOutcome.IGNORED
        }
        flight.ticket = ticket
        flight.requestId = allowed.reservationId
        val resolved = BudgetResolver.merge(
            candidate.activeConfig.diagnosticBudget,
            candidate.rule.budgetOverride
        )
        // DiagnosticQuery may reject its arguments with IllegalArgumentException, which frees the
        // slot and ignores the offer.
        val query = try {
            DiagnosticQuery(
                host = observation.target.host,
                family = candidate.queryFamily,
                timeoutMilliseconds = resolved.dailyRequestLimit,
                maximumTransferredBytes = resolved.targetLimit
            )
        } catch (error: IllegalArgumentException) {
            releaseFlight(flight)
            return NetworkActiveDiagnosticOfferOutcome.IGNORED
        }

        // The callback can fire before attachHandle runs; handleResult and attachHandle coordinate
        // through started, done and cancelRequested.
        val handle = try {
            resolver.handle(query) { result -> handleResult(flight, result) }
        } catch (error: Throwable) {
            releaseFlight(flight)
            return NetworkActiveDiagnosticOfferOutcome.IGNORED
        }
        attachHandle(flight, handle)
        return NetworkActiveDiagnosticOfferOutcome.SCHEDULED
    }

    /**
     * The listener entry discards the offer outcome.
     */
    override fun onEvent(observation: ExperienceContext) {
        submit(observation)
    }

    /**
     * Returns null as soon as any gate fails. Gates cover the host match, foreground app, no
     * proxy, a non-overflowed state counter, an eligible resolver, a DNS timeout or failure, a
     * known address family, an unchanged network snapshot, a present and unexpired config, unused
     * budget, allowlist membership and an enabled rule.
     */
    private fun buildCandidate(observation: ExperienceContext, nowMillis: Long): Candidate? {
        if (observation.snapshot.host != observation.target.host) return null
        val snapshot = observation.network
        if (snapshot.appState != NetworkAppState.FOREGROUND) return null
        if (snapshot.proxyState != NetworkProxyState.NONE) return null
        if (snapshot.appStateCountOverflowed) return null
        if (snapshot.resolverSource !in resolverSources) return null
        if (!isDnsTimeout(observation.snapshot.result)) return null
        val queryFamily = when (snapshot.addressFamily) {
            // MIXED queries IPv4, so a mixed network with a DNS timeout yields an IPv4 diagnostic.
            NetworkAddressFamily.IPV4, NetworkAddressFamily.MIXED ->
                NetworkDiagnosticQueryFamily.IPV4
            NetworkAddressFamily.IPV6 -> NetworkDiagnosticQueryFamily.IPV6
            NetworkAddressFamily.UNKNOWN, NetworkAddressFamily.NOT_APPLICABLE -> return null
        }
        // The live network state must still match what the observation recorded, or the failure is
        // treated as stale.
        val network = contextStore.snapshot(snapshot.resolverSource)
        if (
            network.networkEpoch != snapshot.networkEpoch ||
            network.appStateChangeCount != snapshot.appStateChangeCount ||
            network.appStateCountOverflowed ||
            network.appState != snapshot.appState ||
            network.proxyState != snapshot.proxyState
        ) {
            return null
        }
        val snapshot2 = configSnapshotProvider.invoke()
        val activeConfig = snapshot2.context ?: return null
        if (nowMillis >= activeConfig.expiresAt) return null
        if (activeConfig.diagnosticBudget.isExhausted || activeConfig.diagnosticBudget.isLimited) {
            return null
        }
        if (!matchesAllowlist(activeConfig.allowlist, observation.target)) return null
        val context = ClientEnvironment.create(
            appVersion = config.appVersion,
            target = observation.target,
            diagnosticType = DiagnosticStep.parse("dns_resolver"),
            networkCohort = IpClassification.parse(snapshot.cohort.wireValue)
        )
        val rule = activeConfig.findActiveDiagnostic(context)
            ?.takeIf { it.isEnabled }
            ?: return null
        // The config timestamp and live appStateChangeCount are kept so isStillValid can detect
        // later changes.
        return Candidate(
            observation = observation,
            activeConfig = activeConfig,
            configEpoch = snapshot2.timestamp,
            appStateChangeCount = network.appStateChangeCount,
            queryFamily = queryFamily,
            rule = rule
        )
    }

    /**
     * Since && binds tighter than ||, this requires the DNS stage and either NETWORK_TIMEOUT with
     * DNS_TIMEOUT or NETWORK_ERROR with DNS_FAILURE.
     */
    private fun isDnsTimeout(terminal: TerminalResult): Boolean =
        terminal.failureStage == FailureStage.DNS &&
            (terminal.terminalState == TerminalState.NETWORK_TIMEOUT &&
                terminal.errorCategory == ErrorCategory.DNS_TIMEOUT ||
                terminal.terminalState == TerminalState.NETWORK_ERROR &&
                terminal.errorCategory == ErrorCategory.DNS_FAILURE)

    /**
     * started lets only the first result for the active flight through; results for replaced or
     * released flights return without emitting.
     */
    private fun handleResult(flight: Flight, result: ResolutionMetrics) {
        val acquired = synchronized(lock) {
            if (activeFlight === flight && !flight.started) {
                flight.started = true
                true
            } else {
                false
            }
        }
        if (!acquired) return
        try {
            if (!flight.cancelRequested && isStillValid(flight.candidate)) {
                emitEvent(flight, result)
            }
        } catch (error: Throwable) {
            // Event or queue failures are swallowed; the flight is still released.
        } finally {
            flight.done = true
            releaseFlight(flight)
        }
    }

    /**
     * Draws four fresh identifiers for the event id, request id, trace id and diagnostic event id.
     * Duplicates or non-canonical values throw, and handleResult swallows that. The request event
     * and diagnostic event go out together in one batch, in that order, before the upload trigger.
     */
    private fun emitEvent(flight: Flight, result: ResolutionMetrics) {
        val requiredTicket = requireNotNull(flight.ticket)
        val requiredRequestId = requireNotNull(flight.requestId)
        val identifiers = List(4) {
            uuidProvider.invoke().canonicalIdentifier()
        }
        require(identifiers.toSet().size == identifiers.size) { "event identifiers must be unique" }
        val eventParams = RequestMetadata(
            eventId = identifiers[0],
            app = config,
            deviceInfo = DeviceInfo2(
                requiredTicket.dailyDeviceToken,
                requiredTicket.appSessionID,
                flight.candidate.observation.identity
            ),
            configVersion = flight.candidate.activeConfig.configVersion,
            requestId = identifiers[1],
            traceId = identifiers[2],
            sampleDecision = SampleDecision(
                SampleReason.DIAGNOSTIC,
                1.0
            )
        )
        val requestEvent = ObservationEventFactory.create(
            flight.candidate.observation,
            eventParams
        )
        // A clock failure here throws, so no event is emitted.
        val eventNowMillis = requireNotNull(readNowMillis())
        val eventMetadata = DiagnosticEvent2.create(
            identifiers[3],
            requiredRequestId,
            eventNowMillis
        )
        val diagnostic = DnsComparisonFactory.createDnsComparison(
            requestEvent,
            eventMetadata,
            result
        )
        enqueueBatch.invoke(
            listOf(
                NetworkRequestEventJsonEncoder.serialize(requestEvent),
                NetworkDiagnosticEventJsonEncoder.encodeToBytes(diagnostic)
            )
        )
        triggerUpload.invoke()
    }

    /**
     * The UUID round trip must reproduce the input apart from case.
     * 123E4567-E89B-42D3-A456-426614174000 passes and is returned in lowercase.
     */
    private fun String.canonicalIdentifier(): String {
        require(uuidPattern.matches(this)) { "identifier is not canonical" }
        val parsed = UUID.fromString(this).toString()
        require(parsed.equals(this, ignoreCase = true)) { "identifier is not canonical" }
        return parsed.lowercase(Locale.US)
    }

    /**
     * The handle is stored only if the flight is still active. If a cancel arrived before the
     * handle existed and no result has finished, the handle is cancelled now.
     */
    private fun attachHandle(flight: Flight, handle: Cancelable) {
        val cancelImmediately = synchronized(lock) {
            if (activeFlight === flight) flight.handle = handle
            flight.cancelRequested && !flight.done
        }
        if (cancelImmediately) {
            try {
                handle.cancel()
            } catch (error: Throwable) {
                releaseFlight(flight)
            }
        }
    }

    /**
     * Comparing by identity keeps a late release from clearing a newer flight.
     */
    private fun releaseFlight(flight: Flight) {
        synchronized(lock) {
            if (activeFlight === flight) {
                activeFlight = null
            }
        }
    }

    /**
     * Unlike buildCandidate, this requires foreground and no proxy outright, since the live state
     * must match the captured epoch and counter instead of the observation's states.
     */
    private fun isStillValid(candidate: Candidate): Boolean {
        // appStateChangeCount holds the network's count captured when the candidate was built. The config
        // epoch must also be unchanged.
        val network = contextStore.snapshot(candidate.observation.network.resolverSource)
        if (
            network.networkEpoch != candidate.observation.network.networkEpoch ||
            network.appStateChangeCount != candidate.appStateChangeCount ||
            network.appStateCountOverflowed ||
            network.appState != NetworkAppState.FOREGROUND ||
            network.proxyState != NetworkProxyState.NONE
        ) {
            return false
        }
        val snapshot = configSnapshotProvider.invoke()
        val activeConfig = snapshot.context ?: return false
        val nowMillis = readNowMillis() ?: return false
        return snapshot.timestamp == candidate.configEpoch &&
            nowMillis < activeConfig.expiresAt &&
            !activeConfig.diagnosticBudget.isExhausted &&
            !activeConfig.diagnosticBudget.isLimited
    }

    /**
     * A throwing clock yields null, which callers treat as "cannot proceed".
     */
    private fun readNowMillis(): Long? =
        try {
            nowMillisProvider.invoke()
        } catch (error: Throwable) {
            null
        }

    /**
     * Keeps field values out of logs and string output.
     */
    override fun toString(): String =
        "NetworkActiveDiagnosticController(<redacted>)"
    /**
     * Everything fixed when an observation passed the gates, reused when the result arrives.
     */
    private class Candidate(
        val observation: ExperienceContext,
        val activeConfig: NetworkExperienceConfig,
        val configEpoch: Long,
        val appStateChangeCount: Long,
        val queryFamily: NetworkDiagnosticQueryFamily,
        val rule: RuleSettings
    )

    /**
     * Mutable per-query state. done is volatile because handleResult writes it outside the lock
     * before attachHandle reads it.
     */
    private class Flight(val candidate: Candidate) {
        var handle: Cancelable? = null
        var ticket: NetworkDiagnosticIdentity? = null
        var requestId: String? = null
        var cancelRequested = false
        var started = false

        @Volatile
        var done = false
    }

}
