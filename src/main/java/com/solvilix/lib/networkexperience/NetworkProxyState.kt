/*
 * Whether traffic went directly, through a VPN or proxy, or unknown, as wire strings.
 */
package com.solvilix.lib.networkexperience

enum class NetworkProxyState(val wireValue: String) {
    NONE("none"),
    VPN("vpn"),
    PROXY("proxy"),
    UNKNOWN("unknown")
}
