/*
 * Two states, pending and acknowledged, each paired with its lowercase string.
 */
package com.solvilix.lib.networkexperience

enum class PendingState(val wireValue: String) {
    PENDING("pending"),
    ACKNOWLEDGED("acknowledged")
}
