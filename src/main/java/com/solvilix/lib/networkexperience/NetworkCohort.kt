/*
 * Three named network cohorts plus unknown, each with a lowercase wire string.
 */
package com.solvilix.lib.networkexperience

enum class NetworkCohort(val wireValue: String) {
    DOMESTIC_IPV4("domestic_ipv4"),
    OVERSEAS_IPV6("overseas_ipv6"),
    EDUCATION_IPV6("education_ipv6"),
    UNKNOWN("unknown")
}
