/*
 * Lets callers build diagnostic events only through the companion factory, which checks both
 * identifiers against fixed patterns and passes the timestamp to TimestampCodec before calling the
 * private constructor.
 */
package com.solvilix.lib.networkexperience

/** Diagnostic event with validated identifiers and a timestamp. */
class DiagnosticEvent2 private constructor(
    val eventId: String,
    val diagnosticId: String,
    val timestamp: Long,
) {
    companion object DiagnosticEventFactory {
        /**
         * Accepts the hyphenated 8-4-4-4-12 hex form in either letter case.
         */
        private val uuidPattern = Regex(
            "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
        )
        /**
         * Allows 1 to 128 letters, digits, dots, underscores, colons or hyphens, so an empty
         * diagnosticId always fails.
         */
        private val idPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")

        fun create(
            eventId: String,
            diagnosticId: String,
            timestamp: Long,
        ): DiagnosticEvent2 {
            // require throws IllegalArgumentException with this message, so no event is built from
            // a bad id.
            require(uuidPattern.matches(eventId)) { "eventId does not satisfy Contract v1" }
            require(idPattern.matches(diagnosticId)) { "diagnosticId does not satisfy Contract v1" }
            // Called only for its effect; the returned string is discarded.
            TimestampCodec.toIsoString(timestamp)
            return DiagnosticEvent2(eventId, diagnosticId, timestamp)
        }
    }
}
