/*
 * Wraps a DeviceToken's token and day, an app session id and an identity snapshot, with the time
 * zone fixed, and rejects malformed values on construction.
 */
package com.solvilix.lib.networkexperience

class DeviceInfo2(dailyDeviceToken: DeviceToken,appSessionId: String,identity: RequestIdentitySnapshot) {
    val dailyDeviceToken: String = dailyDeviceToken.dailyDeviceToken
    val deviceTokenDay: String = dailyDeviceToken.deviceTokenDay
    val timeZone: String = "Asia/Shanghai"
    val appSessionId: String = appSessionId
    val identity: RequestIdentitySnapshot = identity
    /**
     * Each require throws IllegalArgumentException on a mismatch; only the shape is checked, so
     * DAY_PATTERN accepts any digits grouped four-two-two.
     */
    init {
        require(DEVICE_TOKEN_PATTERN.matches(this.dailyDeviceToken)) { "dailyDeviceToken does not satisfy Contract v1" }
        require(DAY_PATTERN.matches(this.deviceTokenDay)) { "deviceTokenDay does not satisfy Contract v1" }
        require(
            UUID_PATTERN.matches(this.appSessionId),
        ) { "appSessionId does not satisfy Contract v1" }
    }

    private companion object {
        val DEVICE_TOKEN_PATTERN:Regex = Regex("^d1_[A-Za-z0-9_-]{43}$")
        val DAY_PATTERN = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
        val UUID_PATTERN = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}
