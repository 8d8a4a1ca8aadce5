/*
 * Lists how a diagnostic resolution ended, each with a lowercase wire string.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticResolutionOutcome(val wireValue: String) {
    SUCCESS("success"),
    TIMEOUT("timeout"),
    CANCELLED("cancelled"),
    UNAVAILABLE("unavailable"),
    ERROR("error")
}
