/*
 * Current wall-clock time in whole epoch seconds; 1500 ms gives 1.0.
 */
package com.solvilix.lib.networkexperience.bizcore

private object WallClockSeconds : () -> Double {
    override fun invoke(): Double = (System.currentTimeMillis() / 1000L).toDouble()
}
