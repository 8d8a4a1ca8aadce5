/*
 * Wraps one of four accepted IP classification strings; parse returns null for any other value,
 * matched exactly.
 */
package com.solvilix.lib.networkexperience

class IpClassification private constructor(val value: String) {
    companion object {
        fun parse(value: String): IpClassification? = when (value) {
            "overseas_ipv6", "unknown", "domestic_ipv4", "education_ipv6" -> IpClassification(value)
            else -> null
        }
    }
}
