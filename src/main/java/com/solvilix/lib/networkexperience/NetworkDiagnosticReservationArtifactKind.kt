/*
 * What kind of file-system entry a reservation artifact is, or that it is missing.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticReservationArtifactKind {
    REGULAR_FILE, SYMBOLIC_LINK, OTHER, MISSING
}
