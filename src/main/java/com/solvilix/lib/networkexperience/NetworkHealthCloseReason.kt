/*
 * Why a network health window closed: five minutes, a network change, backgrounding, or unknown.
 */
package com.solvilix.lib.networkexperience

enum class NetworkHealthCloseReason(val wireValue: String) {
    FIVE_MINUTES("five_minutes"),
    NETWORK_CHANGE("network_change"),
    BACKGROUND("background"),
    UNKNOWN("unknown")
}
