/*
 * Keeps the latest network config and its id under one lock, updated either from an interpreted
 * config response or from a restored cache snapshot. Every update bumps a version counter that
 * each snapshot carries, so readers can tell whether state changed between reads.
 */
package com.solvilix.lib.networkexperience

internal class ContextTracker private constructor(private val store: NetworkStateTracker) {
    // Guards context, contextId and version.
    private val lock: Any = Any()
    private var context: NetworkExperienceConfig? = null
    private var contextId: String? = null
    private var version: Long = 0L

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative number; callers already hold the
     * lock.
     */
    private fun incrementVersion() { if (version < Long.MAX_VALUE) version += 1L }

    /**
     * Only Modified changes stored state. NotModified still assigns a cohort but reports Disabled,
     * and the empty, unexpected, HTTP failure and timeout outcomes return Idle without touching
     * the store.
     */
    fun interpret(interpretation: NetworkConfigResponseInterpretation, timestamp: Long): Signal {
        return when (interpretation) {
            is NetworkConfigResponseInterpretation.Modified -> {
                synchronized(lock) {
                    context = interpretation.config
                    contextId = interpretation.message
                    incrementVersion()
                }
                // Runs after the lock is released, so the store call never happens while this
                // tracker's lock is held.
                Signal.Enabled.create(store.assignCohort(timestamp, interpretation.cohort))
            }
            is NetworkConfigResponseInterpretation.NotModified -> Signal.Disabled.create(store.assignCohort(timestamp, interpretation.cohort))
            NetworkConfigResponseInterpretation.Empty,
            NetworkConfigResponseInterpretation.Unexpected,
            is NetworkConfigResponseInterpretation.HttpFailure,
            NetworkConfigResponseInterpretation.Timeout,
            -> Signal.Idle
        }
    }

    /**
     * Uses the snapshot's snapshotKey as the id and bumps the version exactly as a Modified
     * response does.
     */
    fun restore(snapshot: NetworkConfigCacheSnapshot) {
        synchronized(lock) {
            context = snapshot.config
            contextId = snapshot.snapshotKey
            incrementVersion()
        }
    }

    fun snapshotAt(timestamp: Long): ContextSnapshot = synchronized(lock) {
        val current = context
        // A config is live only while timestamp is strictly below expiresAt; with expiresAt 1000
        // and timestamp 1000 the snapshot holds null.
        if (current != null && timestamp < current.expiresAt) {
            // The third argument is the version counter, not the timestamp passed in, so even an
            // expired or absent config reports the current version.
            ContextSnapshot.FACTORY.create(current, contextId, version)
        } else {
            ContextSnapshot.FACTORY.create(null, null, version)
        }
    }
    internal companion object {
        internal val FACTORY: Factory = Factory()
    }

    internal class Factory {
        fun create(contextStore: NetworkStateTracker): ContextTracker = ContextTracker(contextStore)
    }
}
