package com.solvilix.lib.networkexperience

import java.util.UUID

// The session id must be a UUID in canonical textual form.
class NetworkDiagnosticIdentity(
    val dailyDeviceToken: DeviceToken,
    val appSessionID: String,
) {
    init {
        // UUID.fromString exceptions become false, and its round trip must give back the same
        // text, ignoring case.
        require(
            uuidV4Pattern.matches(appSessionID) &&
                runCatching {
                    UUID.fromString(appSessionID).toString()
                        .equals(appSessionID, ignoreCase = true)
                }.getOrDefault(false)
        ) { "appSessionID does not satisfy Contract v1" }
    }

    // Keeps identity fields out of string output.
    override fun toString(): String = "NetworkDiagnosticIdentity(<redacted>)"

    private companion object {
        /**
         * The third group must start with 1 to 5 and the fourth with 8, 9, a or b.
         */
        val uuidV4Pattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE,
        )
    }

}
