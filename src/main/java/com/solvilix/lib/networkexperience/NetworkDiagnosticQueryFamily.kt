/*
 * The two address families a diagnostic query can use: IPv4 and IPv6.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticQueryFamily {
    IPV4, IPV6
}
