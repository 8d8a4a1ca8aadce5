package com.solvilix.lib.networkexperience

/**
 * A single-method interface, so a lambda can serve as the lookup; null means no match.
 */
fun interface LookupByLong {
    fun findMatch(value: Long): DeviceInfo3?
}
