/*
 * Names the kinds of network a NetworkSnapshot records, each with a lowercase string.
 */
package com.solvilix.lib.networkexperience

enum class NetworkType(val wireValue: String) {
    NONE("none"),
    UNKNOWN("unknown"),
    WIFI("wifi"),
    CELLULAR("cellular"),
    ETHERNET("ethernet"),
    OTHER("other")
}
