package com.solvilix.lib.networkexperience

/**
 * Time is read through this interface, so any implementation can supply the current milliseconds.
 */
interface Clock {
    fun nowMillis(): Long
}
