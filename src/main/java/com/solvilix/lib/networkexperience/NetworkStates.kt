/*
 * Builds fallback path facts for no network, with no proxy, both flags false and both nullable
 * fields null, anew on every read.
 */
package com.solvilix.lib.networkexperience

internal object NetworkStates {
    val defaultState: NetworkPathFacts
        get() =
            NetworkPathFacts(
                NetworkType.NONE,
                CellularGeneration.NOT_APPLICABLE,
                false,
                false,
                NetworkProxyState.NONE,
                null,
                null,
            )
}
