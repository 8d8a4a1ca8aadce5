/*
 * Checks that a string is a DNS-style hostname and not a dotted IPv4 literal.
 */
package com.solvilix.lib.networkexperience

internal object HostnameValidator2 {
    fun isValidHostname(s: String): Boolean = isValidDnsName(s)

    private fun isValidDnsName(s: String): Boolean {
        if (s.length !in 1..253 || IPV4_REGEX.matches(s)) return false
        // Each label must be 1 to 63 letters, digits or hyphens and must not start or end with a
        // hyphen; a trailing dot leaves an empty label, which fails.
        return s.split('.').all { it.length in 1..63 && LABEL_REGEX.matches(it) }
    }

    private val LABEL_REGEX: Regex = Regex("^[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$")

    private val IPV4_REGEX: Regex = Regex("^[0-9]{1,3}(?:\\.[0-9]{1,3}){3}$")
}
