/*
 * Syntax checks for address strings from DNS answers. isIpv4 accepts only dotted decimal quads,
 * and isIpv6 filters characters before letting InetAddress parse the text.
 */
package com.solvilix.lib.networkexperience.bizcore

import java.net.Inet6Address
import java.net.InetAddress

internal object IpAddressUtils {

    fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.none { part ->
            val length = part.length
            length !in 1..3 || part.any { it !in '0'..'9' } || part.toIntOrNull() !in 0..255
        }
    }

    fun isIpv6(value: String): Boolean {
        // Requiring a colon and only hex digits, colons and dots means getByName is handed
        // literal-style text, never an ordinary hostname.
        if (':' !in value) return false
        for (char in value) {
            if (char != ':' && char != '.' && char !in '0'..'9' && char.lowercaseChar() !in 'a'..'f') {
                return false
            }
        }
        return try {
            InetAddress.getByName(value) is Inet6Address
        } catch (_: Exception) {
            false
        }
    }
}
