/*
 * Pairs a NetworkExperienceConfig with an optional snapshot key, built only through create.
 */
package com.solvilix.lib.networkexperience

class NetworkConfigCacheSnapshot private constructor(
    val config: NetworkExperienceConfig,
    val snapshotKey: String?,
) {
    companion object {
        fun create(config: NetworkExperienceConfig, snapshotKey: String?): NetworkConfigCacheSnapshot =
            NetworkConfigCacheSnapshot(config, snapshotKey)
    }

    /**
     * Prints fixed text under a different class name and hides both fields.
     */
    override fun toString(): String = "NetworkConfigPersistentCacheSnapshot(<redacted>)"
}
