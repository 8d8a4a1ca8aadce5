/*
 * Pairs a daily device token with its day string; instances are built only through create.
 */
package com.solvilix.lib.networkexperience

class DeviceToken private constructor(val dailyDeviceToken: String, val deviceTokenDay: String) {

    companion object {
        fun create(dailyDeviceToken: String, deviceTokenDay: String): DeviceToken = DeviceToken(dailyDeviceToken, deviceTokenDay)
    }
}
