/*
 * Holds a reservation time in epoch milliseconds together with a target digest string.
 */
package com.solvilix.lib.networkexperience

data class NetworkDiagnosticMinuteReservation(
    val reservedAtEpochMillis: Long,
    val targetDigest: String
)
