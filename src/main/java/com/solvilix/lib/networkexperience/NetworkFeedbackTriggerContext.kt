package com.solvilix.lib.networkexperience

/**
 * A feedback context reported by the page, with when it was reported and the device facts of
 * that moment (the day's device token, the app session, the request identity).
 */
class NetworkFeedbackTriggerContext(
    val contextId: String,
    val timestamp: Long,
    val device: DeviceInfo2,
)
