/*
 * Chooses how Android network changes are listened for, by platform level.
 */
package com.solvilix.lib.networkexperience

enum class AndroidNetworkListeningStrategy {
    DEFAULT_NETWORK_CALLBACK, LEGACY_ACTIVE_NETWORK_SNAPSHOT;

    /**
     * The split is at API 24, so for example sdkInt 23 gives LEGACY_ACTIVE_NETWORK_SNAPSHOT and 24
     * gives DEFAULT_NETWORK_CALLBACK.
     */
    companion object {
        // ConnectivityManager.registerDefaultNetworkCallback came with API 24.
        fun versionStrategy(sdkInt: Int): AndroidNetworkListeningStrategy =
            if (sdkInt >= 24) DEFAULT_NETWORK_CALLBACK else LEGACY_ACTIVE_NETWORK_SNAPSHOT
    }
}
