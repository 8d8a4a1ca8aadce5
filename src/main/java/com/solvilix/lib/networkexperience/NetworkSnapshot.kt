package com.solvilix.lib.networkexperience

class NetworkSnapshot private constructor(
    val timestampMillis: Long,
    val networkType: NetworkType,
    val cellularGeneration: CellularGeneration,
    val addressFamily: NetworkAddressFamily,
    val hasIpv4: Boolean,
    val hasIpv6: Boolean,
    val proxyState: NetworkProxyState,
    val vpnActive: Boolean?,
    val captivePortal: Boolean?,
    val resolverSource: ResolverSource,
    val cohort: NetworkCohort,
    val appState: NetworkAppState,
    val sampleDurationMillis: Long,
    val sampled: Boolean,
) {
    companion object {
        /**
         * The only way to build an instance; network fields come from facts, the rest are passed
         * in.
         */
        fun create(
            timestampMillis: Long,
            facts: NetworkPathFacts,
            addressFamily: NetworkAddressFamily,
            resolverSource: ResolverSource,
            networkCohort: NetworkCohort,
            appState: NetworkAppState,
            sampleDurationMillis: Long,
            sampled: Boolean
        ): NetworkSnapshot {
            // Arguments are positional: facts.isExpensive fills vpnActive and facts.isConstrained
            // fills captivePortal, so reordering constructor parameters changes the mapping.
            return NetworkSnapshot(
                timestampMillis, facts.networkType, facts.cellularGeneration, addressFamily,
                facts.hasIPv4,facts.hasIPv6,facts.proxyState,facts.isExpensive, facts.isConstrained,
                resolverSource, networkCohort, appState,
                sampleDurationMillis, sampled
            )
        }
    }
}
