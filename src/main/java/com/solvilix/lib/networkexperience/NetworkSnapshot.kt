/*
 * Captures one network observation as an immutable record: path facts from NetworkPathFacts
 * combined with an epoch, address family, resolver source, cohort and app-state counters.
 * Instances come only from create, which unpacks the facts into the private constructor.
 */
package com.solvilix.lib.networkexperience

class NetworkSnapshot private constructor(
    val networkEpoch: Long,
    val networkType: NetworkType,
    val cellularGeneration: CellularGeneration,
    val addressFamily: NetworkAddressFamily,
    val hasIpv4: Boolean,
    val hasIpv6: Boolean,
    val proxyState: NetworkProxyState,
    val isExpensive: Boolean?,
    val isConstrained: Boolean?,
    val resolverSource: ResolverSource,
    val cohort: NetworkCohort,
    val appState: NetworkAppState,
    val appStateChangeCount: Long,
    val appStateCountOverflowed: Boolean,
) {
    companion object {
        /**
         * hasIpv4 and hasIpv6 are copied from facts while addressFamily is passed separately;
         * create does not check that they agree, nor does it validate the epoch or the counters.
         */
        fun create(
            networkEpoch: Long,
            facts: NetworkPathFacts,
            addressFamily: NetworkAddressFamily,
            resolverSource: ResolverSource,
            networkCohort: NetworkCohort,
            appState: NetworkAppState,
            appStateChangeCount: Long,
            appStateCountOverflowed: Boolean
        ): NetworkSnapshot {
            // Arguments are positional: facts.isExpensive fills isExpensive and facts.isConstrained
            // fills isConstrained, so reordering constructor parameters changes the mapping.
            return NetworkSnapshot(
                networkEpoch, facts.networkType, facts.cellularGeneration, addressFamily,
                facts.hasIPv4,facts.hasIPv6,facts.proxyState,facts.isExpensive, facts.isConstrained,
                resolverSource, networkCohort, appState,
                appStateChangeCount, appStateCountOverflowed
            )
        }
    }
}
