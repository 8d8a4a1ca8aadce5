/*
 * Holds probe timing, retry and sampling settings, built from a positional list of numbers plus a
 * retry policy; only limit is readable from outside.
 */
package com.solvilix.lib.networkexperience

public class ProbeConfig private constructor(
    private val intervalMs: Int,
    private val timeoutMs: Int,
    private val maxRetries: Int,
    private val backoffMs: Int,
    private val jitterMs: Int,
    private val policy: RetryPolicy,
    private val windowSize: Int,
    private val sampleCount: Int,
    private val threshold: Int,
    public val limit: Int,
) {
    internal companion object {
        public val FACTORY: Factory = Factory()
    }

    internal class Factory {
        /**
         * Reads indexes 0 to 8 in a fixed order, and policy has no slot in the list. Each entry
         * must be a Number: toInt truncates fractions and wraps out-of-range longs, so 2.9 gives
         * 2. A list shorter than nine entries, a null entry or a non-number entry throws.
         */
        fun create(values: List<Any?>, policy: RetryPolicy): ProbeConfig = ProbeConfig(
            intervalMs = (values[0] as Number).toInt(),
            timeoutMs = (values[1] as Number).toInt(),
            maxRetries = (values[2] as Number).toInt(),
            backoffMs = (values[3] as Number).toInt(),
            jitterMs = (values[4] as Number).toInt(),
            policy = policy,
            windowSize = (values[5] as Number).toInt(),
            sampleCount = (values[6] as Number).toInt(),
            threshold = (values[7] as Number).toInt(),
            limit = (values[8] as Number).toInt(),
        )
    }
}
