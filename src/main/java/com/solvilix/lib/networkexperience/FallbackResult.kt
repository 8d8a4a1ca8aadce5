/*
 * Outcome of an address-family fallback: not attempted, unknown, succeeded or failed.
 */
package com.solvilix.lib.networkexperience

enum class FallbackResult(val wireValue: String) {
    NOT_ATTEMPTED("not_attempted"),
    UNKNOWN("unknown"),
    SUCCEEDED("succeeded"),
    FAILED("failed")
}
