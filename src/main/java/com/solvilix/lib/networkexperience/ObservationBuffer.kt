/*
 * Holds reservations in a mutable list that callers modify directly.
 */
package com.solvilix.lib.networkexperience

class ObservationBuffer {
    val items = mutableListOf<NetworkDiagnosticMinuteReservation>()
}
