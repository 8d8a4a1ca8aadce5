/*
 * Holds a read-only snapshot of reservation entries; the list is copied at construction, so later
 * changes to the caller's list are not seen, and toString hides the contents.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

class ReservationRecords private constructor(
    records: List<ReservationEntry>,
) {
    val records: List<ReservationEntry> = Collections.unmodifiableList(records.toList())

    companion object {
        fun create(records: List<ReservationEntry>): ReservationRecords = ReservationRecords(records)
    }

    override fun toString(): String = "NetworkDiagnosticReservationSnapshot(<redacted>)"
}
