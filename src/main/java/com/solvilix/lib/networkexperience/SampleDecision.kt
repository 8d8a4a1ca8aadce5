/*
 * Pairs a sampling reason with a rate that must be finite and in (0, 1], so 0.0 throws and 1.0
 * passes.
 */
package com.solvilix.lib.networkexperience

class SampleDecision(
    val reason: SampleReason,
    val effectiveRate: Double,
) {
    init {
        require(!effectiveRate.isNaN() && !effectiveRate.isInfinite() &&
            effectiveRate > 0.0 && effectiveRate <= 1.0) {
            "effectiveRate is outside Contract v1 bounds"
        }
    }
}
