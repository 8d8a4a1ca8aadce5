/*
 * Runs at most one config fetch at a time and turns each fetch result into a ConfigUpdate for a
 * listener callback. requestConfig claims the in-flight flag under the lock and stamps the request
 * from the current context and network state. On completion it resolves the result, persists and
 * applies modified configs, and clears the flag before notifying. A staging response can leave a
 * snapshot that tryUseCachedConfig reuses without fetching. The lock guards inFlight and
 * cachedSnapshot, which callbacks and callers share.
 */
package com.solvilix.lib.networkexperience

/** Coordinates config fetches and maps their results to config updates. */
class NetworkConfigCoordinator private constructor(
    private val transport: ConfigFetcher, private val bundledCatalog: HostRuleMatcher,
    private val contextStore: NetworkStateTracker, private val configStore: ContextTracker,
    private val listener: NetworkConfigPersistentCache?,
    private val nowMillis: () -> Long, private val monotonicNowMillis: () -> Long,
) {
    companion object NetworkConfigCoordinatorFactory {
        fun create(
            transport: ConfigFetcher,
            bundledCatalog: HostRuleMatcher,
            contextStore: NetworkStateTracker,
            nowMillis: () -> Long,
            listener: NetworkConfigPersistentCache?,
            monotonicNowMillis: () -> Long,
        ): NetworkConfigCoordinator {
            // Any persisted config is restored before the coordinator exists, so the first
            // snapshot already reflects it.
            val configStore = ContextTracker.FACTORY.create(contextStore)
            listener?.readConfig()?.let(configStore::restore)
            return NetworkConfigCoordinator(
                transport,
                bundledCatalog,
                contextStore,
                configStore,
                listener,
                nowMillis,
                monotonicNowMillis,
            )
        }
    }

    private val lock = Any()
    /**
     * Stays true from the moment requestConfig claims a fetch until its callback finishes mapping
     * or fetch throws; while it is true, new requests get ConfigUpdate.Started and null.
     */
    private var inFlight = false
    private var cachedSnapshot: CachedSnapshot? = null

    /**
     * Listener exceptions are swallowed, so a failing callback cannot escape into the transport or
     * the caller.
     */
    private fun invokeCallback(callback: NetworkDiagnosticListener, event: ConfigUpdate) { try { callback.onEvent(event) } catch (error: Throwable) { } }

    private fun mapResult(result: NetworkConfigFetchResult, timeMillis: Long): ConfigUpdate {
        val interpreted = CohortResolver.resolve(result, bundledCatalog)
        return when (interpreted) {
            is NetworkConfigResponseInterpretation.Modified -> {
                // A failed write returns Idle before the store is touched, so the store is not
                // given a config that failed to persist.
                try { listener?.writeConfig(interpreted) } catch (_: Exception) { return ConfigUpdate.Idle }
                // The cast expects Enabled for Modified; any other answer throws, and the fetch
                // callback turns that into Expired.
                val applied = configStore.interpret(interpreted, timeMillis) as Signal.Enabled
                ConfigUpdate.Enabled.of(applied.value)
            }
            is NetworkConfigResponseInterpretation.NotModified -> {
                val applied = configStore.interpret(interpreted, timeMillis) as Signal.Disabled
                ConfigUpdate.Toggled.of(applied.value)
            }
            is NetworkConfigResponseInterpretation.HttpFailure -> ConfigUpdate.Count.of(interpreted.statusCode)
            NetworkConfigResponseInterpretation.Empty -> ConfigUpdate.Reset
            NetworkConfigResponseInterpretation.Timeout -> ConfigUpdate.Stopped
            NetworkConfigResponseInterpretation.Unexpected -> ConfigUpdate.Expired
        }
    }

    private fun clearInFlight() { synchronized(lock) { inFlight = false } }
    fun currentSnapshot(): ContextSnapshot =
        configStore.snapshotAt(nowMillis())
    /** Reuses the cached response for up to five minutes while network epoch and config version still match. */
    fun tryUseCachedConfig(configVersion: String): Boolean {
        synchronized(lock) {
            val cache = cachedSnapshot ?: return false
            if (inFlight || cache.configVersion != configVersion || contextStore.snapshot(ResolverSource.UNKNOWN).networkEpoch != cache.networkEpoch) return false
            val now = nowMillis()
            val monotonicNow = monotonicNowMillis()
            val current = configStore.snapshotAt(now).context ?: return false.also { this.cachedSnapshot = null }
            // Example: a last wall-clock sighting at 1,000,000 ms allows reuse up to 1,299,999 ms;
            // at 1,300,000 ms, or if either clock reads earlier than its start, the cache is
            // dropped.
            if (now < cache.wallStart || now - cache.wallLastSeen >= 300_000L ||
                monotonicNow < cache.monotonicStart || monotonicNow - cache.monotonicLastSeen >= 300_000L ||
                current.configVersion != configVersion || current.killSwitch.enabled) {
                this.cachedSnapshot = null
                return false
            }
            // Each reuse moves both last-seen times forward, so the five-minute window counts from
            // the latest reuse rather than from creation.
            cache.wallLastSeen = now
            cache.monotonicLastSeen = monotonicNow
            return true
        }
    }
    fun isSameContextStore(candidate: NetworkStateTracker): Boolean = contextStore === candidate

    fun requestConfig(callback: NetworkDiagnosticListener): DecisionMarker? {
        // Starting a fetch clears the cache, so tryUseCachedConfig returns false until a new
        // staging response arrives.
        val exchange = synchronized(lock) {
            if (inFlight) return@synchronized null
            StampedValue(
                configStore.snapshotAt(nowMillis()).contextId,
                contextStore.snapshot(ResolverSource.UNKNOWN).networkEpoch,
            ).also { inFlight = true; cachedSnapshot = null }
        } ?: return invokeCallback(callback, ConfigUpdate.Started).let { null }

        return try {
            transport.fetch(exchange.value) { result ->
                val accepted = try {
                    mapResult(result, exchange.timestamp).also {
                        // Only Enabled or Toggled outcomes from a response whose content type is
                        // exactly staging create a cache entry.
                        if ((it is ConfigUpdate.Enabled || it is ConfigUpdate.Toggled) &&
                            result is NetworkConfigFetchResult.Response && result.contentType == "staging") {
                            configStore.snapshotAt(nowMillis()).context?.let { context ->
                                synchronized(lock) {
                                    cachedSnapshot = CachedSnapshot(
                                        nowMillis(), monotonicNowMillis(), exchange.timestamp, context.configVersion,
                                    )
                                }
                            }
                        }
                    }
                } catch (_: Exception) { ConfigUpdate.Expired } catch (_: LinkageError) { ConfigUpdate.Expired }
                finally { clearInFlight() }
                // inFlight is already cleared at this point, so the listener may start another
                // request from inside its callback.
                invokeCallback(callback, accepted)
            }
        } catch (_: Exception) {
            // When fetch throws, the flag is released, the listener receives Stopped and the
            // caller gets null.
            clearInFlight()
            invokeCallback(callback, ConfigUpdate.Stopped)
            null
        } catch (_: LinkageError) {
            clearInFlight()
            invokeCallback(callback, ConfigUpdate.Stopped)
            null
        } catch (failure: Error) {
            // Other Errors release the flag but still propagate to the caller.
            clearInFlight()
            throw failure
        }
    }
}
