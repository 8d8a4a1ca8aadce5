/*
 * Tracks the active network and publishes its classified path facts to sink when they change.
 * Callbacks for any network other than the active one are ignored, and facts are published only
 * once both capabilities and link properties have arrived and NetworkClassifier returns non-null.
 * All state sits under one lock, and sink is called while that lock is held.
 */
package com.solvilix.lib.networkexperience

internal class NetworkStateTracker2(private val sink: (NetworkPathFacts) -> Unit) {
    private val lock = Any()
    private var activeNetwork: Any? = null
    private var capabilities: AndroidNetworkCapabilitiesObservation? = null
    private var linkProperties: LinkPropertiesObservation? = null
    private var lastFacts: NetworkPathFacts? = null

    /**
     * Switching clears the cached observations and lastFacts, so the new network's first
     * classified facts are published even when they equal the previous network's.
     */
    fun switchNetwork(network: Any) { synchronized(lock) { if (network == activeNetwork) return; activeNetwork = network; capabilities = null; linkProperties = null; lastFacts = null } }
    fun updateCapabilities(network: Any, observation: AndroidNetworkCapabilitiesObservation) { synchronized(lock) { if (network != activeNetwork) return; capabilities = observation; publishIfChanged() } }
    fun updateLinkProperties(network: Any, observation: LinkPropertiesObservation) { synchronized(lock) { if (network != activeNetwork) return; linkProperties = observation; publishIfChanged() } }
    fun onNetworkLost(network: Any) { synchronized(lock) { if (network != activeNetwork) return; activeNetwork = null; capabilities = null; linkProperties = null; lastFacts = null; sink(NetworkStates.defaultState) } }
    fun publishWithoutNetwork() { synchronized(lock) { if (activeNetwork != null) return; val facts = NetworkStates.defaultState; if (facts == lastFacts) return; capabilities = null; linkProperties = null; lastFacts = facts; sink(facts) } }

    private fun publishIfChanged() {
        val currentCapabilities = capabilities ?: return
        val currentLinkProperties = linkProperties ?: return
        val facts = NetworkClassifier.classify(currentCapabilities, currentLinkProperties) ?: return
        if (facts == lastFacts) return
        lastFacts = facts
        sink(facts)
    }
}
