/*
 * Runs one upload at a time, moving frozen feedback batches into a ReliableEventQueue. enqueue
 * feeds records into a FeedbackFreezer. submit snapshots, plans and commits them, and flush
 * resends an upload left by a failed attempt. Shared fields are guarded by lock, but planning and
 * committing run outside it, with inFlight marking the claim. Newer settings apply at once when
 * idle and are deferred otherwise, and an identity change clears the freezer.
 */
package com.solvilix.lib.networkexperience

import java.io.IOException

internal class UploadCoordinator private constructor(
    settings: UploadSettings,
    private val queue: ReliableEventQueue,
    private val eventIdProvider: (Int, Int) -> String,
) {
    /**
     * An upload starts as a snapshot plus context and is then replaced by its planned events, so a
     * retry commits the same parts without planning again.
     */
    private sealed class PendingUpload {
        class ContextualUpload(
            val freeze: FeedbackFreezer.FrozenBatch,
            val context: FeedbackEnvelope,
            val startTime: Long,
        ) : PendingUpload()

        class PlannedUpload(
            val freeze: FeedbackFreezer.FrozenBatch,
            val plannedParts: List<EncodedEvent>,
        ) : PendingUpload()
    }

    private class PendingSettings(
        val timestamp: Long?,
        val settings: UploadSettings,
    )

    /**
     * Result of inspecting state under the lock in flush, acted on after the lock is released.
     */
    private sealed class UploadState {
        object Idle : UploadState()
        object InFlight : UploadState()
        class Ready(val pending: PendingUpload) : UploadState()
    }

    private val planner: FeedbackFreezer
    private var windowSeconds: Int
    /**
     * Timestamp of the newest applied settings; while it is null, any incoming timestamp is
     * accepted.
     */
    private var lastTimestamp: Long? = null
    private var deferred: PendingSettings? = null
    private var pending: PendingUpload? = null
    /**
     * Set from the claim until sendPending ends, so a second caller cannot send at the same time.
     */
    private var inFlight = false
    /**
     * Becomes null after reset, so the next identity always counts as a change.
     */
    private var currentIdentity: RequestIdentitySnapshot? = null
    private val lock = Any()

    init {
        planner = FeedbackFreezer.create(settings)
        windowSeconds = settings.windowSeconds
    }

    /**
     * Must be called while holding lock. Returns null if a send is already running; otherwise it
     * marks the upload in flight and returns the leftover upload or a fresh snapshot.
     */
    private fun claimPending(
        context: FeedbackEnvelope,
        timestamp: Long,
    ): PendingUpload? {
        if (inFlight) return null
        // Only a fresh upload has its window checked; a leftover one keeps its original start
        // time. A throw here happens before inFlight is set.
        if (pending == null) {
            PacketBuilder.validateWindow(timestamp, windowSeconds)
        }
        inFlight = true
        // Reuse an upload left over from an earlier attempt.
        pending?.let { return it }
        val upload = PendingUpload.ContextualUpload(
            freeze = planner.snapshot(),
            context = context,
            startTime = timestamp,
        )
        pending = upload
        return upload
    }

    /**
     * Runs outside the lock. windowSeconds cannot change here because recordTimestamp defers
     * settings while inFlight is set.
     */
    private fun planPending(upload: PendingUpload.ContextualUpload): PendingUpload.PlannedUpload {
        val planned = NetworkFeedbackPlanner.plan(
            freeze = upload.freeze,
            context = upload.context,
            timestampMilliseconds = upload.startTime,
            windowSeconds = windowSeconds,
            eventIdProvider = eventIdProvider,
        )
        return PendingUpload.PlannedUpload(
            freeze = upload.freeze,
            plannedParts = planned,
        )
    }

    @Throws(IOException::class)
    private fun sendPending(upload: PendingUpload): NetworkExperienceOutcome {
        // Set once the success path has already cleared the in-flight flag.
        var released = false
        return try {
            val planned =
                when (upload) {
                    is PendingUpload.PlannedUpload -> upload
                    is PendingUpload.ContextualUpload -> {
                        val next = planPending(upload)
                        // Storing the planned form means a failed commit is retried with the same
                        // events.
                        synchronized(lock) {
                            pending = next
                        }
                        next
                    }
                }
            // If commit throws, pending stays set and a later flush or submit retries it.
            val result = FeedbackBatchValidator.commit(planned.freeze, planned.plannedParts, queue)
            synchronized(lock) {
                pending = null
                // Deferred settings are applied only after a successful commit, once pending is
                // clear.
                deferred?.let { next ->
                    applySettings(next.settings)
                    lastTimestamp = next.timestamp
                    deferred = null
                }
                inFlight = false
                // Stops the catch block from clearing inFlight again, since by then it may belong
                // to another caller's claim.
                released = true
            }
            NetworkExperienceOutcome.CompletedOutcome.ofResult(result)
        } catch (error: Throwable) {
            if (!released) {
                synchronized(lock) {
                    inFlight = false
                }
            }
            throw error
        }
    }

    private fun applySettings(settings: UploadSettings) {
        planner.applySettings(settings)
        windowSeconds = settings.windowSeconds
    }

    // Settings that arrive while an upload is pending are deferred until it completes.
    private fun recordTimestamp(
        timestamp: Long,
        settings: UploadSettings,
    ) {
        val latestTimestamp = lastTimestamp
        // Only strictly newer settings count. With last 100, an incoming 100 is ignored and 101 is
        // applied or deferred.
        if (latestTimestamp == null || timestamp > latestTimestamp) {
            val deferredTimestamp = deferred?.timestamp
            // A timestamp not newer than the deferred one is dropped, so the deferred slot always
            // holds the newest settings.
            if (deferredTimestamp != null && timestamp <= deferredTimestamp) return
            // The window never changes under an upload that is already claimed or planned.
            if (!inFlight && pending == null) {
                applySettings(settings)
                lastTimestamp = timestamp
            } else {
                deferred = PendingSettings(timestamp, settings)
            }
        }
    }

    private fun updateIdentity(identity: RequestIdentitySnapshot) {
        // Any change, including one from null after reset, drops all frozen records.
        if (currentIdentity == identity) return
        planner.clear()
        currentIdentity = identity
    }

    fun enqueue(
        timestamp: Long,
        settings: UploadSettings,
        requestId: String,
        payloadBytes: ByteArray,
        createdAt: Long,
        persistent: Boolean,
        currentIdentity: RequestIdentitySnapshot,
        eventIdentity: RequestIdentitySnapshot,
    ): Boolean = synchronized(lock) {
        updateIdentity(currentIdentity)
        // The current identity is updated first, so a record from another identity is refused with
        // false.
        if (eventIdentity != currentIdentity) return false
        recordTimestamp(timestamp, settings)
        planner.put(requestId, payloadBytes, createdAt, persistent)
    }

    /**
     * Forgets the identity and frozen records but leaves pending, inFlight and settings unchanged.
     */
    fun reset() {
        synchronized(lock) {
            currentIdentity = null
            planner.clear()
        }
    }

    @Throws(IOException::class)
    fun flush(): NetworkExperienceOutcome? {
        val upload =
            synchronized(lock) {
                val current = pending
                when {
                    inFlight -> UploadState.InFlight
                    current == null -> UploadState.Idle
                    else -> {
                        // The claim is made under the lock, so only one flush or submit sends the
                        // leftover.
                        inFlight = true
                        UploadState.Ready(current)
                    }
                }
            }
        return when (upload) {
            UploadState.Idle -> null
            UploadState.InFlight -> NetworkExperienceOutcome.SkippedOutcome.create()
            is UploadState.Ready -> sendPending(upload.pending)
        }
    }

    @Throws(IOException::class)
    fun submit(
        timestamp: Long,
        settings: UploadSettings,
        context: FeedbackEnvelope,
        startTime: Long,
    ): NetworkExperienceOutcome? {
        val upload =
            synchronized(lock) {
                updateIdentity(context.device.identity)
                recordTimestamp(timestamp, settings)
                claimPending(context, startTime)
            }
        // A null claim means another send is running, which gives a skipped outcome; sendPending
        // itself never returns null.
        return upload?.let(::sendPending) ?: NetworkExperienceOutcome.SkippedOutcome.create()
    }

    companion object {
        fun create(
            settings: UploadSettings,
            queue: ReliableEventQueue,
            eventIdProvider: (Int, Int) -> String,
        ): UploadCoordinator = UploadCoordinator(settings, queue, eventIdProvider)
    }
}
