/*
 * Identity value that enforces a random-form UUID (version 4, variant 2) and a user ID that is
 * null or matches IDENTIFIER_PATTERN.
 */
package com.solvilix.lib.networkexperience

import java.util.UUID

data class RequestIdentitySnapshot(
    val installationId: UUID,
    val userId: String?,
) {
    init {
        require(installationId.version() == 4 && installationId.variant() == 2) {
            "invalid installation UUID"
        }
        require(userId == null || IDENTIFIER_PATTERN.matches(userId)) {
            "invalid user ID"
        }
    }
}
