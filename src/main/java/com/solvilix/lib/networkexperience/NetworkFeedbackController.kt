package com.solvilix.lib.networkexperience

import java.util.UUID

/**
 * Binds page feedback to its network context. [capture] keeps the current identity's recent
 * request events in the feedback buffer (sized by the remote config's feedback_buffer); when the
 * page reports a feedback context, [prepare] freezes the buffer into network_feedback_binding
 * events and commits them, with the buffered request events not uploaded yet, to the reliable
 * queue as one batch for the uploader. Without an active config nothing is kept or bound.
 */
class NetworkFeedbackController private constructor(
    private val configuration: AppInfo,
    private val queue: ReliableEventQueue,
    private val currentConfig: NetworkConfigCoordinator,
    private val identitySource: IdentitySnapshotSource?,
    private val now: () -> Long,
) {
    private val lock = Any()
    private var coordinator: UploadCoordinator? = null

    private fun coordinatorFor(settings: UploadSettings): UploadCoordinator = synchronized(lock) {
        coordinator ?: UploadCoordinator.create(settings, queue) { _, _ -> UUID.randomUUID().toString() }
            .also { coordinator = it }
    }

    /** [persistent]: the event already went to the queue, so a binding need not promote it. */
    fun capture(event: NetworkRequestEvent, persistent: Boolean): NetworkFeedbackCaptureOutcome {
        val snapshot = currentConfig.currentSnapshot()
        val config = snapshot.context ?: return NetworkFeedbackCaptureOutcome.DROPPED
        val eventIdentity = event.deviceInfo.identity
        val accepted = coordinatorFor(config.feedbackBuffer).enqueue(
            timestamp = snapshot.timestamp,
            settings = config.feedbackBuffer,
            requestId = event.requestId,
            payloadBytes = NetworkRequestEventJsonEncoder.serialize(event),
            // the freezer keeps entry times in seconds (the binding window starts at the oldest)
            createdAt = now() / 1000L,
            persistent = persistent,
            currentIdentity = identitySource?.snapshot() ?: eventIdentity,
            eventIdentity = eventIdentity,
        )
        return if (accepted) NetworkFeedbackCaptureOutcome.CAPTURED else NetworkFeedbackCaptureOutcome.DROPPED
    }

    /** Drops the buffered events (no active config, or the collection restarted). */
    fun resetBuffer() {
        synchronized(lock) { coordinator }?.reset()
    }

    /** The signed-in user changed: the buffer of the previous identity is dropped. */
    fun reset() = resetBuffer()

    /**
     * Freezes the buffer for [context] and commits the binding; the result names the feedback
     * context whose batch was committed (an earlier context's unfinished batch goes first).
     */
    internal fun prepare(context: NetworkFeedbackTriggerContext): PrepareResult {
        val snapshot = currentConfig.currentSnapshot()
        val config = snapshot.context ?: return PrepareResult(Decision.Deny)
        val envelope = FeedbackEnvelope.FACTORY.create(
            context.timestamp, configuration, context.device, config.configVersion, context.contextId,
        )
        return when (val outcome = coordinatorFor(config.feedbackBuffer).submit(snapshot.timestamp, config.feedbackBuffer, envelope, context.timestamp)) {
            is NetworkExperienceOutcome.CompletedOutcome -> PrepareResult(
                Decision.Throttle.create(
                    outcome.result.promotionStorageIds.size, outcome.result.bindingStorageIds.size, outcome.result.limit,
                ),
                outcome.result.feedbackContextId,
            )
            else -> PrepareResult(Decision.Defer)
        }
    }

    /**
     * The page-feedback entry: each feedback context id is prepared on the scheduler's thread with
     * the device facts of that moment, and a committed binding is uploaded right away.
     */
    fun resetFeedback(lookup: NetworkDiagnosticIdentityProvider, uploader: ReliableNetworkUploader): (String) -> Unit {
        val scheduler = ContextUploadScheduler(
            context = { contextId ->
                val time = now()
                val identity = identitySource?.snapshot()
                val device = lookup.identityAt(time)
                if (identity == null || device == null) null
                else NetworkFeedbackTriggerContext(contextId, time, DeviceInfo2(device.dailyDeviceToken, device.appSessionID, identity))
            },
            prepareContext = ::prepare,
            resetBuffer = ::resetBuffer,
            triggerUpload = { uploader.upload { } },
        )
        return scheduler::schedule
    }

    companion object {
        fun create(
            configuration: AppInfo,
            queue: ReliableEventQueue,
            currentConfig: NetworkConfigCoordinator,
            identitySource: IdentitySnapshotSource?,
        ): NetworkFeedbackController =
            NetworkFeedbackController(configuration, queue, currentConfig, identitySource, System::currentTimeMillis)
    }
}
