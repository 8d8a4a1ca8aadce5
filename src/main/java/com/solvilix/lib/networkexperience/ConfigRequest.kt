/*
 * Holds the identifying fields of a configuration request; the factory copies the app ID, version
 * and build number from AppInfo and fixes the platform and SDK version.
 */
package com.solvilix.lib.networkexperience

class ConfigRequest private constructor(
    val appId: String,
    val platform: String,
    val appVersion: String,
    val buildNumber: String,
    val sdkVersion: String,
) {
    internal companion object ConfigRequestFactory {
        fun fromConfig(config: AppInfo): ConfigRequest = ConfigRequest(
            appId = config.appId,
            platform = "android",
            appVersion = config.appVersion,
            buildNumber = config.buildNumber,
            sdkVersion = "1.1.0",
        )
    }
}
