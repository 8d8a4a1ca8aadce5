/*
 * Collects observed network requests on one background thread, samples each, uploads chosen events
 * through enqueue and hands every event to capture for feedback. onEvent queues an observation,
 * which is checked against the active config and allowlist, counted into the current session
 * window, then kept by hashed baseline sampling or by a token bucket for priority outcomes. flush
 * closes or rolls the window, turning its counts into a health JSON payload that waits in
 * pendingPayloads until enqueue accepts it. The window, pending payloads and budget fields are
 * touched only from executor tasks.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * capture gets each event plus whether its upload was accepted; a DROPPED outcome is counted as
 * buffer_evicted in the window.
 */
class NetworkRequestCollector(
    private val app: AppInfo,
    private val identityProvider: NetworkDiagnosticIdentityProvider,
    private val configSnapshot: () -> ContextSnapshot,
    private val enqueue: (List<ByteArray>) -> Unit,
    private val capture: (NetworkRequestEvent, Boolean) -> NetworkFeedbackCaptureOutcome,
    private val now: () -> Long = System::currentTimeMillis,
    private val uuid: () -> String = { UUID.randomUUID().toString() },
    private val fullCaptureEnabled: (String) -> Boolean = { false },
    private val resetFeedback: () -> Unit = {},
) : RequestObservationListener {

    // Open window; null until an allowlisted observation arrives, and reset to null when the
    // window is closed or the config becomes inactive.
    private var currentWindow: SessionTracker? = null
    // Null until the first budget check, so that check adds no refill.
    private var lastRefillAt: Long? = null

    // One worker with a 256-slot queue and AbortPolicy: a full queue makes execute throw, which
    // callers catch as RuntimeException. The daemon thread does not keep the process alive.
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(256),
        { r -> Thread(r, "network-experience-collection").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    // Counts onEvent tasks submitted but not yet finished, so overload is detected before the
    // queue rejects.
    private val pendingCount = AtomicInteger()
    // Set when an observation is dropped; the next processed or closed window is then marked
    // incomplete.
    private val pendingFlush = AtomicBoolean()
    // Nothing here clears this flag, so once set, every later window is reported incomplete.
    private val failed = AtomicBoolean()
    // Sealed health payloads in seal order, removed only once enqueue accepts them or they are a
    // day old.
    private val pendingPayloads = ArrayDeque<SealedHealth>()
    // Both buckets start full at the default burst of 20 events and 64 KiB.
    private var tokens = 20.0
    private var byteBudget = 65536.0

    fun flush(
        reason: NetworkHealthCloseReason = NetworkHealthCloseReason.FIVE_MINUTES,
        closeExpiredOnly: Boolean = false,
        completion: () -> Unit = {},
    ) {
        try {
            executor.execute {
                try {
                    val now = this.now()
                    // With no active config, the open window and unsent health payloads are
                    // discarded, not uploaded.
                    if (getActiveConfig(now) == null) {
                        resetFeedback()
                        currentWindow = null
                        pendingPayloads.clear()
                        return@execute
                    }
                    // With closeExpiredOnly, the window closes only once rollover has passed;
                    // otherwise only pending payloads are retried.
                    if (!closeExpiredOnly || (currentWindow?.let { now >= it.rolloverMillis } == true)) {
                        closeWindow(reason, now)
                    } else {
                        drainPending(now)
                    }
                } catch (_: Exception) {
                    markFailed()
                } catch (_: LinkageError) {
                    markFailed()
                } finally {
                    // In finally, so completion runs once whether the task succeeds or fails.
                    runSafely(completion)
                }
            }
        } catch (_: RuntimeException) {
            // The task was rejected, so completion runs on the caller's thread instead.
            markFailed()
            runSafely(completion)
        }
    }

    override fun onEvent(observation: ExperienceContext) {
        // Over 256 pending tasks, the observation is dropped and the window is flagged incomplete.
        if (pendingCount.incrementAndGet() > 256) {
            pendingCount.decrementAndGet(); pendingFlush.set(true); return
        }
        try {
            executor.execute {
                try { processObservation(observation) } catch (_: Exception) {
                    markFailed()
                } catch (_: LinkageError) {
                    markFailed()
                } finally {
                    // In finally so the counter falls back even when processing throws.
                    pendingCount.decrementAndGet()
                }
            }
        } catch (_: RuntimeException) {
            pendingCount.decrementAndGet(); markFailed()
        }
    }

    // Null when there is no context, it is expired at now, or its kill switch is on.
    private fun getActiveConfig(now: Long) = configSnapshot().context?.takeIf { now < it.expiresAt && !it.killSwitch.enabled }

    private fun processObservation(observation: ExperienceContext) {
        val now = this.now()
        val config = getActiveConfig(now) ?: run {
            resetFeedback(); currentWindow = null; pendingPayloads.clear(); return
        }
        // A target matches on equal host and either no port or a port equal to the route id.
        if (config.allowlist.targets.none { it.host == observation.target.host && (it.port == null || it.port == observation.target.routeId) }) return
        val deviceAtStart = identityProvider.identityAt(observation.snapshot.startedAtMs)
        val deviceAtEnd = identityProvider.identityAt(now)
        // Without an identity at both start and now, the observation is dropped and the window
        // stops counting as complete.
        if (deviceAtStart == null || deviceAtEnd == null) { pendingFlush.set(true); currentWindow?.accepting = false; return }
        val active = currentWindow
        if (active != null) {
            // Same config version, identity and token day keep the window, closed only at
            // rollover; any change closes it as UNKNOWN, ended at its last activity.
            if (active.configVersion == config.configVersion && active.identity == observation.identity && active.device.dailyDeviceToken.deviceTokenDay == deviceAtEnd.dailyDeviceToken.deviceTokenDay) {
                if (now >= active.rolloverMillis) closeWindow(NetworkHealthCloseReason.FIVE_MINUTES, now)
            } else {
                closeWindow(NetworkHealthCloseReason.UNKNOWN, active.lastSeenMillis)
            }
        }
        val window = currentWindow
            ?: SessionTracker(uuid(), now, deviceAtEnd, config.configVersion, observation.identity).also { currentWindow = it }
        // A clock that moved back, an earlier drop or a failure marks the window incomplete, but
        // it still counts.
        if (pendingFlush.getAndSet(false) || failed.get() || now < window.lastSeenMillis) window.accepting = false
        window.lastSeenMillis = maxOf(window.lastSeenMillis, now)
        window.countState(observation.snapshot.result.terminalState.wireValue)
        sampleAndEnqueue(observation, deviceAtStart, config, now, window)
    }

    // Each event is serialized once; only baseline or budget-admitted priority events are
    // uploaded, and every one is then offered to capture.
    private fun sampleAndEnqueue(observation: ExperienceContext, device: NetworkDiagnosticIdentity, config: NetworkExperienceConfig, now: Long, window: SessionTracker) {
        val environment = ClientEnvironment.create(app.appVersion, observation.target, null, IpClassification.parse(observation.network.cohort.wireValue))
        val sampleKey = uuid()
        val fullSampling = fullCaptureEnabled(config.configVersion)
        // Full capture forces rate 1.0; otherwise the matching baseline rate or the fallback rate.
        val sampleRate = if (fullSampling) 1.0 else config.findBaselineSampling(environment) ?: config.fallbacks.rate
        val baseline = shouldSample(sampleKey, sampleRate)
        val priority = when (observation.snapshot.result.terminalState) {
            TerminalState.NETWORK_ERROR -> SampleReason.PRIORITY_ERROR
            TerminalState.NETWORK_TIMEOUT -> SampleReason.PRIORITY_TIMEOUT
            // A success counts as slow only when a threshold exists and the duration reaches it.
            TerminalState.NETWORK_SUCCESS -> config.findSlowRequestThreshold(environment)?.takeIf { observation.snapshot.totalDurationMs >= it }?.let { SampleReason.PRIORITY_SLOW }
            else -> null
        }
        // Baseline wins over priority; events matching neither are recorded as feedback promotion.
        val reason = when {
            baseline -> SampleReason.BASELINE
            priority != null -> priority
            else -> SampleReason.FEEDBACK_PROMOTION
        }
        val eventId = uuid()
        fun envelope(generationReason: SampleReason, rate: Double) = ObservationEventFactory.create(
            observation,
            RequestMetadata(
                eventId, app, DeviceInfo2(device.dailyDeviceToken, device.appSessionID, observation.identity),
                config.configVersion, sampleKey, sampleKey, SampleDecision(generationReason, rate),
            ),
        )
        var event: NetworkRequestEvent
        val payload: ByteArray
        try {
            // Non-baseline events record rate 1.0 since they were kept regardless of sampling.
            event = envelope(reason, if (baseline) sampleRate else 1.0)
            payload = NetworkRequestEventJsonEncoder.serialize(event)
            // An oversized payload fails require, which the catch counts as unsupported_field.
            require(payload.size <= config.upload.limit)
        } catch (_: Exception) {
            window.countSample("unsupported_field"); return
        }
        var uploadAccepted = false
        // Baseline uploads always; priority uploads only if the token bucket admits the payload
        // size.
        if (baseline || (priority != null && tryConsumeBudget(payload.size, config.findPriorityEventBudget(environment), now))) {
            try { enqueue(listOf(payload)); uploadAccepted = true; window.countSample(if (baseline) "sampled" else "priority_kept") } catch (_: Exception) { window.countSample("upload_failed") }
        } else { if (priority != null) window.countSample("budget_dropped") }
        // Events that were not uploaded are kept for feedback as a promotion at full rate
        if (!uploadAccepted && reason != SampleReason.FEEDBACK_PROMOTION) event = envelope(SampleReason.FEEDBACK_PROMOTION, 1.0)
        if (capture(event, uploadAccepted) == NetworkFeedbackCaptureOutcome.DROPPED) window.countSample("buffer_evicted")
    }

    private fun closeWindow(reason: NetworkHealthCloseReason, now: Long) {
        if (pendingFlush.get() || failed.get()) currentWindow?.accepting = false
        drainPending(now)
        val window = currentWindow ?: return
        currentWindow = null
        // The end time is clamped to between window start and rollover, e.g. start 1000, rollover
        // 301000, now 400000 gives 301000.
        val health = buildPayload(window, reason, minOf(window.rolloverMillis, maxOf(window.startTimeMillis, now)))
        // At 16 queued payloads or over 32768 total bytes, the new payload is dropped and failure
        // is flagged.
        if (pendingPayloads.size >= 16 || pendingPayloads.sumOf { it.bytes.size } + health.size > 32768) markFailed()
        else { pendingPayloads.addLast(SealedHealth(health, now)); drainPending(now) }
    }

    private fun drainPending(now: Long) {
        while (pendingPayloads.isNotEmpty()) {
            val first = pendingPayloads.first
            // Payloads sealed 86,400,000 ms or more ago are discarded and flagged as a failure.
            if (now - first.sealedAt >= 86_400_000L) { pendingPayloads.removeFirst(); markFailed(); continue }
            // Stops at the first rejected enqueue so the order is kept for the next retry; a copy
            // is sent, leaving the stored bytes untouched.
            try { enqueue(listOf(first.bytes.copyOf())); pendingPayloads.removeFirst() } catch (_: Exception) { break }
        }
    }

    // Token bucket limiting priority uploads by event count and bytes per minute
    private fun tryConsumeBudget(byteCount: Int, budget: MetricQuad?, now: Long): Boolean {
        // Rates are capped at 10 events and 32 KiB per minute even if the budget asks for more.
        val tokenRate = minOf(10, budget?.perMinuteCount ?: 10)
        val byteRate = minOf(32 * 1024, budget?.perMinuteBytes ?: 32 * 1024)
        if (tokenRate == 0 || byteRate == 0) return false
        // Refill is proportional to minutes elapsed: 30 s at 10 per minute adds 5 tokens, up to
        // the burst cap.
        val elapsed = maxOf(0L, now - (lastRefillAt ?: now)) / 60_000.0
        // maxOf keeps the refill time from moving back when the clock does.
        lastRefillAt = maxOf(lastRefillAt ?: now, now)
        tokens = minOf(minOf(20, budget?.burstCount ?: 20).toDouble(), tokens + elapsed * tokenRate)
        byteBudget = minOf(minOf(64 * 1024, budget?.burstBytes ?: (64 * 1024)).toDouble(), byteBudget + elapsed * byteRate)
        // One token and the full payload size are needed; a partial budget admits nothing.
        if (tokens < 1 || byteBudget < byteCount) return false
        tokens--; byteBudget -= byteCount
        return true
    }

    // Builds the health record for a closed window: its metadata, the terminal-state counts and
    // the sample outcome counts.
    private fun buildPayload(window: SessionTracker, reason: NetworkHealthCloseReason, endedAt: Long): ByteArray = JsonObject().apply {
        addProperty("schema_version", "1.0.0")
        addProperty("event_type", "network_sdk_health")
        addProperty("event_id", window.sessionId)
        addProperty("client_occurred_at", formatIso8601(window.lastSeenMillis))
        add("app", JsonObject().apply {
            addProperty("app_id", app.appId); addProperty("platform", "android")
            addProperty("app_version", app.appVersion); addProperty("build_number", app.buildNumber); addProperty("sdk_version", "1.1.0")
        })
        add("device", JsonObject().apply {
            addProperty("daily_device_token", window.device.dailyDeviceToken.dailyDeviceToken); addProperty("device_token_day", window.device.dailyDeviceToken.deviceTokenDay)
            addProperty("token_timezone", "Asia/Shanghai"); addProperty("app_session_id", window.device.appSessionID); addIdentity(window.identity)
        })
        addProperty("config_version", window.configVersion); addProperty("window_id", window.sessionId)
        addProperty("window_started_at", formatIso8601(window.startTimeMillis)); addProperty("window_ended_at", formatIso8601(endedAt))
        // Incomplete whenever any drop, failure or clock skew cleared accepting.
        addProperty("close_reason", reason.wireValue); addProperty("completeness", if (window.accepting) "complete" else "incomplete")
        add("logical_results", JsonObject().apply { window.stateCounts.forEach { (key, value) -> addProperty(key, value) } })
        add("quality", JsonObject().apply { window.sampleCounts.forEach { (key, value) -> addProperty(key, value) } })
    }.toString().toByteArray(Charsets.UTF_8)

    // Public, so callers can also force later windows to report incomplete.
    fun markFailed() { failed.set(true) }
    // Completion errors are absorbed and only flag failure.
    private fun runSafely(block: () -> Unit) { try { block() } catch (_: Exception) { markFailed() } catch (_: LinkageError) { markFailed() } }

    companion object {

        // Deterministic sampling on the first 48 bits of the SHA-256 of the lower-cased id
        fun shouldSample(id: String, rate: Double): Boolean {
            // Rates at or below 0 and at or above 1 skip hashing.
            if (rate <= 0.0) return false
            if (rate >= 1.0) return true
            val bytes = MessageDigest.getInstance("SHA-256").digest(id.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
            // Folds the first six digest bytes big-endian into a 48-bit unsigned value.
            val value = bytes.take(6).fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
            // Dividing by 2^48 maps into [0, 1): a value of 2^47 gives 0.5, kept only when rate
            // exceeds 0.5, and the same id always gets the same result.
            return value / 281_474_976_710_656.0 < rate
        }

        /**
         * A new formatter per call, set to UTC to match the literal Z suffix.
         */
        private fun formatIso8601(timestamp: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(timestamp))
    }
}
