/*
 * IP address families, each with the lowercase string the JSON encoder writes into
 * connect_attempt_families.
 */
package com.solvilix.lib.networkexperience

enum class AddressFamily(val wireValue: String) {
    IPV4("ipv4"),
    IPV6("ipv6"),
    MIXED("mixed"),
    UNKNOWN("unknown"),
    NOT_APPLICABLE("not_applicable")
}
