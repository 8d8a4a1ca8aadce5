/*
 * Answers to an active diagnostic offer: scheduled, busy or ignored, as wire strings.
 */
package com.solvilix.lib.networkexperience

enum class NetworkActiveDiagnosticOfferOutcome(val wireValue: String) {
    SCHEDULED("scheduled"),
    BUSY("busy"),
    IGNORED("ignored")
}
