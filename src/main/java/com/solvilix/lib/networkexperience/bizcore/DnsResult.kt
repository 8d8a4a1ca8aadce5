/*
 * Outcome of one lookup: the host plus IPv4, IPv6, HTTPS and cache flags.
 */
package com.solvilix.lib.networkexperience.bizcore

class DnsResult(
    val host: String,
    val hasIpv4: Boolean,
    val hasIpv6: Boolean,
    val isHttps: Boolean,
    val isCached: Boolean,
)
