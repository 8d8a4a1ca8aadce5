/*
 * RequestContext bundles a device token, an app session ID, a feedback context ID and an identity
 * snapshot, and builds a DeviceInfo2 session from them at construction.
 */
package com.solvilix.lib.networkexperience

class RequestContext(
    private val dailyDeviceToken: DeviceToken,
    private val appSessionId: String,
    val feedbackContextId: String,
    val identity: RequestIdentitySnapshot,
) {
    val session: DeviceInfo2 = DeviceInfo2(
        dailyDeviceToken,
        appSessionId,
        identity,
    )

    init {
        // Accepts 1 to 128 ASCII letters, digits, dots, underscores, colons or hyphens.
        require(feedbackContextIdPattern.matches(feedbackContextId)) {
            "feedbackContextId does not satisfy Contract v1"
        }
    }

    private companion object {
        val feedbackContextIdPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")
    }
}
