/*
 * Supplies the current time in milliseconds as a replaceable function.
 */
package com.solvilix.lib.networkexperience

fun interface Clock {
    fun nowMillis(): Long
}
