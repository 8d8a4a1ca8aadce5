/*
 * Lists why the diagnostic reservation store failed: a conflicting, invalid or corrupt record,
 * full capacity, or unavailable storage.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticReservationStoreFailureReason(val wireValue: String) {
    CONFLICTING_RECORD("conflicting_record"),
    CAPACITY_EXCEEDED("capacity_exceeded"),
    CORRUPT_STATE("corrupt_state"),
    STORAGE_UNAVAILABLE("storage_unavailable"),
    INVALID_RECORD("invalid_record")
}
