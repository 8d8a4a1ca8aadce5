/*
 * Holds one resolution's outcome and measurements, checked when built: elapsedMilliseconds must be
 * finite and within 0.0..3000.0, and transferredBytes null or within 0..65536; otherwise the
 * constructor throws IllegalArgumentException.
 */
package com.solvilix.lib.networkexperience

class ResolutionMetrics(
    val outcome: NetworkDiagnosticResolutionOutcome,
    private val reused: Boolean,
    private val secure: Boolean,
    val elapsedMilliseconds: Double,
    val transferredBytes: Int?
) {
    init {
        require(
            !(
                elapsedMilliseconds.isInfinite() ||
                    elapsedMilliseconds.isNaN() ||
                    elapsedMilliseconds < 0.0 ||
                    elapsedMilliseconds > 3000.0
                )
        ) { "elapsedMilliseconds is outside Contract v1 bounds" }
        require(
            transferredBytes == null ||
                transferredBytes in 0..65536
        ) { "transferredBytes is outside Contract v1 bounds" }
    }
}
