/*
 * Builds one OkHttp event listener per call and reports request snapshots only for calls whose URL
 * matches a host rule. Each matched call takes a network snapshot when its listener is created and
 * an identity snapshot when the wrapped listener invokes onStarted. Every request snapshot is then
 * combined with the matched target and these two snapshots and passed to the observation listener.
 * Calls with the feedback tag, URLs that match no rule, and any exception or linkage error during
 * setup get EventListener.NONE, so observation never makes call creation fail.
 */
package com.solvilix.lib.networkexperience

import okhttp3.Call
import okhttp3.EventListener

internal class NetworkRequestObservationFactory private constructor(
    private val catalog: HostRuleMatcher,
    private val store: NetworkStateTracker,
    private val resolverSource: ResolverSource,
    private val sink: RequestObservationListener,
    private val requestIdentityProvider: IdentitySnapshotSource,
) : EventListener.Factory {
    override fun create(call: Call): EventListener {
        return try {
            if (hasFeedbackTag(call.request())) return EventListener.NONE
            val target = catalog.matchUrl(call.request().url) ?: return EventListener.NONE
            // Network state is read once here, so every event of the call shares it and
            // networkTypeAtStart agrees with it.
            val network = store.snapshot(resolverSource)
            // Filled by onStarted; if that never ran or the provider threw, sink
            // emits nothing.
            var identity: RequestIdentitySnapshot? = null
            SafeEventListener(
                OkHttpRequestSnapshotEventListener(
                    sink = { snapshot ->
                        identity?.let { requestIdentity ->
                            sink.onEvent(
                                com.solvilix.lib.networkexperience.ExperienceContext.create(
                                    snapshot,
                                    target,
                                    network,
                                    requestIdentity,
                                ),
                            )
                        }
                    },
                    monotonicClock = System::nanoTime,
                    wallClock = System::currentTimeMillis,
                    onStarted = {
                        identity = runCatching(requestIdentityProvider::snapshot).getOrNull()
                    },
                    networkTypeAtStart = network.networkType,
                ),
            )
        } catch (exception: Exception) {
            EventListener.NONE
        } catch (error: LinkageError) {
            // LinkageError is caught separately because it is not an Exception.
            EventListener.NONE
        }
    }

    companion object {
        /**
         * This is the only way to build the factory, because the constructor is private.
         */
        fun create(
            catalog: HostRuleMatcher,
            store: NetworkStateTracker,
            resolverSource: ResolverSource,
            sink: RequestObservationListener,
            requestIdentityProvider: IdentitySnapshotSource,
        ): NetworkRequestObservationFactory =
            NetworkRequestObservationFactory(catalog, store, resolverSource, sink, requestIdentityProvider)
    }
}
