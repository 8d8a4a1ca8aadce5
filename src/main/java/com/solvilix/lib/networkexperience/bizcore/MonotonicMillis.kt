/*
 * Current monotonic time in fractional milliseconds, for measuring elapsed durations.
 */
package com.solvilix.lib.networkexperience.bizcore

internal object MonotonicMillis : () -> Double {
    override fun invoke(): Double = System.nanoTime() / 1_000_000.0
}
