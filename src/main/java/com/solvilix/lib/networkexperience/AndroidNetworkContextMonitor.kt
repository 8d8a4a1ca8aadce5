/*
 * Starts and stops a network source and forwards the path facts it reports into a
 * NetworkStateTracker, with all state guarded by one lock. Each start, stop or abandoned start
 * advances a session number, and the callback drops facts whose captured session no longer
 * matches. Facts reported while source.start is still running are buffered and applied only once
 * its result is known.
 */
package com.solvilix.lib.networkexperience

import android.app.Application

class AndroidNetworkContextMonitor private constructor(
    private val store: NetworkStateTracker,
    private val source: NetworkSource,
) {
    constructor(application: Application, store: NetworkStateTracker) : this(
        store = store,
        source = ConnectivityNetworkSource(application),
    )

    private val lock = Any()
    private var started = false
    private var running = false
    private var session = 0L

    fun start(): Boolean {
        synchronized(lock) {
            if (started) return true
            started = true
            running = true
            session = sessionCounter.advance(session)
            val startedSession = session
            // Other threads' callbacks block on the lock until start returns, so only callbacks
            // made on the calling thread during source.start fill earlyFacts.
            var sourceResolved = false
            // Facts delivered before the source reports its start result are held back and replayed afterwards.
            val earlyFacts = ArrayList<NetworkPathFacts>()
            val result = try {
                source.start { facts ->
                    synchronized(lock) {
                        if (started && running && session == startedSession) {
                            if (sourceResolved) store.updateFacts(facts) else earlyFacts.add(facts)
                        }
                    }
                }
            } catch (_: RuntimeException) {
                // A throwing source counts as a failed start, so the state below is rolled back.
                AndroidNetworkSourceStartResult.FAILED
            }
            sourceResolved = true
            when (result) {
                AndroidNetworkSourceStartResult.DEFAULT_CALLBACK,
                -> earlyFacts.forEach(store::updateFacts)

                // Buffered facts are applied once, then the monitor is marked stopped so later
                // callbacks are dropped and start may run again.
                AndroidNetworkSourceStartResult.LEGACY_CONSERVATIVE -> {
                    earlyFacts.forEach(store::updateFacts)
                    started = false
                    running = false
                    session = sessionCounter.advance(session)
                }
                AndroidNetworkSourceStartResult.FAILED -> {
                    started = false
                    running = false
                    session = sessionCounter.advance(session)
                    return false
                }
            }
            return true
        }
    }

    fun stop() {
        synchronized(lock) {
            if (!started) return
            started = false
            running = false
            session = sessionCounter.advance(session)
            try {
                source.stop()
            } catch (_: RuntimeException) {
            }
        }
    }

    private class SessionCounter {
        /**
         * Wraps to 0 rather than overflowing past Long.MAX_VALUE.
         */
        fun advance(previous: Long): Long = if (previous == Long.MAX_VALUE) 0 else previous + 1
    }

    private companion object {
        val sessionCounter = SessionCounter()
    }
}
