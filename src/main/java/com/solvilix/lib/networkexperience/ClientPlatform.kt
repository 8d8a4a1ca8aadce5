/*
 * Wraps a platform name; parse accepts only exact lowercase "android" or "ios" and returns null
 * otherwise.
 */
package com.solvilix.lib.networkexperience

class ClientPlatform private constructor(val value: String) {
    companion object {
        fun parse(value: String): ClientPlatform? =
            if (value == "android" || value == "ios") ClientPlatform(value) else null
    }
}
