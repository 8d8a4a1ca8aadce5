/*
 * Accepts only the modes "any" and "avoid_expensive" and returns null for any other string.
 */
package com.solvilix.lib.networkexperience

internal class RetryPolicy private constructor(private val mode: String) {
    companion object {
        fun parse(value: String): RetryPolicy? =
            if (value == "any" || value == "avoid_expensive") RetryPolicy(value) else null
    }
}
