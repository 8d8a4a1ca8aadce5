/*
 * Describes a network path: its type, cellular generation, IP families, proxy state and optional
 * cost flags.
 */
package com.solvilix.lib.networkexperience

public data class NetworkPathFacts(
    val networkType: NetworkType,
    val cellularGeneration: CellularGeneration,
    val hasIPv4: Boolean,
    val hasIPv6: Boolean,
    val proxyState: NetworkProxyState,
    val isExpensive: Boolean?,
    val isConstrained: Boolean?,
) {
    /**
     * Ties cellularGeneration to networkType. Cellular paths need a real generation and all other
     * types must use NOT_APPLICABLE, so an inconsistent pair throws IllegalArgumentException at
     * construction.
     */
    init {
        if (networkType == NetworkType.CELLULAR) {
            require(cellularGeneration != CellularGeneration.NOT_APPLICABLE) {
                "A cellular path requires an applicable cellular generation"
            }
        } else {
            require(cellularGeneration == CellularGeneration.NOT_APPLICABLE) {
                "A non-cellular path requires cellularGeneration=NOT_APPLICABLE"
            }
        }
    }
}
