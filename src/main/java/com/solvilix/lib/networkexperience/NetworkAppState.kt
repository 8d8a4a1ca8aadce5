/*
 * Whether the app was in the foreground, background or unknown, as wire strings.
 */
package com.solvilix.lib.networkexperience

enum class NetworkAppState(val wireValue: String) {
    FOREGROUND("foreground"),
    BACKGROUND("background"),
    UNKNOWN("unknown")
}
