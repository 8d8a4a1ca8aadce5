/*
 * Holds the latest network path facts, app state and cohort under one lock and hands out snapshots
 * built from a consistent view of them. Each change of facts after the first update advances
 * networkEpoch and resets the cohort to UNKNOWN. As a result, assignCohort calls carrying an older
 * epoch are refused. The first updateFacts call replaces the placeholder facts without starting a
 * new epoch.
 */
package com.solvilix.lib.networkexperience

class NetworkStateTracker {
    private val lock = Any()
    private var initialized = false
    private var appStateChangeCount = 0L
    private var appStateCountOverflowed = false
    /**
     * When both families are present the result is MIXED. When neither is present, a NONE network
     * maps to NOT_APPLICABLE and any other type maps to UNKNOWN.
     */
    private fun toAddressFamily(facts: NetworkPathFacts): NetworkAddressFamily = when {
        facts.hasIPv4 && facts.hasIPv6 -> NetworkAddressFamily.MIXED
        facts.hasIPv4 -> NetworkAddressFamily.IPV4
        facts.hasIPv6 -> NetworkAddressFamily.IPV6
        facts.networkType == NetworkType.NONE -> NetworkAddressFamily.NOT_APPLICABLE
        else -> NetworkAddressFamily.UNKNOWN
    }

    private var currentFacts = NetworkPathFacts(
        networkType = NetworkType.UNKNOWN,
        cellularGeneration = CellularGeneration.NOT_APPLICABLE,
        hasIPv4 = false,
        hasIPv6 = false,
        proxyState = NetworkProxyState.UNKNOWN,
        isExpensive = null,
        isConstrained = null
    )
    private var networkEpoch = 1L
    private var cohort = NetworkCohort.UNKNOWN
    private var appState = NetworkAppState.UNKNOWN

    /**
     * Returns false for a stale epoch. For example, a cohort computed at epoch 3 is dropped once
     * the facts have moved to epoch 4.
     */
    fun assignCohort(epoch: Long, cohort: NetworkCohort): Boolean = synchronized(lock) {
        if (epoch != networkEpoch) return false
        this.cohort = cohort
        true
    }

    fun snapshot(resolverSource: ResolverSource): NetworkSnapshot = synchronized(lock) {
        NetworkSnapshot.create(
            networkEpoch = networkEpoch,
            facts = currentFacts,
            addressFamily = toAddressFamily(currentFacts),
            resolverSource = resolverSource,
            networkCohort = cohort,
            appState = appState,
            appStateChangeCount = appStateChangeCount,
            appStateCountOverflowed = appStateCountOverflowed
        )
    }

    fun setAppState(state: NetworkAppState) {
        synchronized(lock) {
            // Setting the same state again does not count as a change.
            if (appState == state) return
            appState = state
            // At Long.MAX_VALUE the count stops and a flag records saturation instead of wrapping
            // negative.
            if (appStateChangeCount == Long.MAX_VALUE) {
                appStateCountOverflowed = true
            } else {
                appStateChangeCount++
            }
        }
    }

    fun updateFacts(facts: NetworkPathFacts) {
        synchronized(lock) {
            if (!initialized) {
                currentFacts = facts
                initialized = true
                return
            }
            // Identical facts keep the epoch and the cohort unchanged.
            if (currentFacts == facts) return
            // Throws IllegalStateException instead of wrapping past Long.MAX_VALUE.
            check(networkEpoch < Long.MAX_VALUE) { "networkEpoch exhausted" }
            networkEpoch++
            currentFacts = facts
            cohort = NetworkCohort.UNKNOWN
        }
    }
}
