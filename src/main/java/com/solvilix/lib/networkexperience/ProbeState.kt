/*
 * Mutable holder for a finished flag and elapsed nanoseconds.
 */
package com.solvilix.lib.networkexperience

class ProbeState {
    var finished: Boolean = false
    var elapsedNanos: Long = 0L
}
