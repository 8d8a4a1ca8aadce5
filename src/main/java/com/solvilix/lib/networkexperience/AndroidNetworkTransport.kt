/*
 * The transport kinds a network can be classed as, including NONE and OTHER.
 */
package com.solvilix.lib.networkexperience

enum class AndroidNetworkTransport {
    CELLULAR, ETHERNET, NONE, OTHER, VPN, WIFI
}
