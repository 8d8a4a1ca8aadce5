package com.solvilix.lib.networkexperience

import okhttp3.Call
import okhttp3.EventListener

internal class NetworkRequestObservationFactory private constructor(
    private val catalog: HostRuleMatcher,
    private val store: NetworkStateTracker,
    private val resolverSource: ResolverSource,
    private val sink: EventListener2,
    private val requestIdentityProvider: IdentitySnapshotSource,
) : EventListener.Factory {
    /**
     * Never throws: any failure, including a LinkageError, yields EventListener.NONE, so the call
     * still runs, just unobserved.
     */
    override fun create(call: Call): EventListener {
        return try {
            // Tagged feedback requests are never observed, so the reporting traffic does not
            // observe itself.
            if (call.request().hasFeedbackTag()) return EventListener.NONE
            val target = catalog.matchUrl(call.request().url) ?: return EventListener.NONE
            // One network snapshot per call, taken at creation and shared by every attempt.
            val network = store.snapshot(resolverSource)
            // Filled by snapshotIdentity; if that never ran or the provider threw, onAttemptEnd
            // emits nothing.
            var identity: RequestIdentitySnapshot? = null
            SafeEventListener(
                OkHttpRequestSnapshotEventListener(
                    onAttemptEnd = { snapshot ->
                        identity?.let { requestIdentity ->
                            sink.onEvent(
                                com.solvilix.lib.networkexperience.ExperienceContext.FACTORY.create(
                                    snapshot,
                                    target,
                                    network,
                                    requestIdentity,
                                ),
                            )
                        }
                    },
                    now = System::nanoTime,
                    wallClock = System::currentTimeMillis,
                    snapshotIdentity = {
                        identity = runCatching(requestIdentityProvider::snapshot).getOrNull()
                    },
                    networkType = network.networkType,
                ),
            )
        } catch (exception: Exception) {
            EventListener.NONE
        } catch (error: LinkageError) {
            EventListener.NONE
        }
    }

    companion object {
        fun create(
            catalog: HostRuleMatcher,
            store: NetworkStateTracker,
            resolverSource: ResolverSource,
            sink: EventListener2,
            requestIdentityProvider: IdentitySnapshotSource,
        ): NetworkRequestObservationFactory =
            NetworkRequestObservationFactory(catalog, store, resolverSource, sink, requestIdentityProvider)
    }
}
