/*
 * Small internal conversions: nanosecond spans to milliseconds, saturating addition, and lookups
 * for address family, HTTP method and OkHttp protocol.
 */
package com.solvilix.lib.networkexperience

import java.net.InetAddress
import okhttp3.Protocol

private fun elapsedMillis(start: Long, end: Long): Int? {
    val duration = end - start
    // Inputs are nanoseconds. Negative spans or spans over ten minutes give null. Example:
    // 1,500,000 ns gives 1 ms.
    if (duration < 0 || duration > 10 * 60 * 1_000_000_000L) {
        return null
    }
    return (duration / 1_000_000L).toInt()
}

private fun saturatedAdd(base: Long, added: Long): Long {
    // A non-positive addition returns base unchanged, and overflow clamps to Long.MAX_VALUE.
    if (added <= 0) return base
    return if (base <= Long.MAX_VALUE - added) base + added else Long.MAX_VALUE
}

private fun addressFamily(address: InetAddress): AddressFamily =
    when (address.address.size) {
        4 -> AddressFamily.IPV4
        16 -> AddressFamily.IPV6
        else -> AddressFamily.UNKNOWN
    }

private fun findHttpMethod(wire: String): HttpMethod? =
    HttpMethod.entries.firstOrNull { it.wireValue == wire }

private fun mapProtocol(protocol: Protocol): NetworkProtocol = when (protocol) {
    Protocol.HTTP_1_1 -> NetworkProtocol.HTTP_1_1
    // H2_PRIOR_KNOWLEDGE also counts as HTTP/2, and any other protocol maps to UNKNOWN.
    Protocol.HTTP_2, Protocol.H2_PRIOR_KNOWLEDGE -> NetworkProtocol.HTTP_2
    else -> NetworkProtocol.UNKNOWN
}

internal fun timeoutMillis(start: Long, end: Long): Int? = elapsedMillis(start, end)
internal fun addClamped(base: Long, added: Long): Long = saturatedAdd(base, added)
internal fun InetAddress.toAddressFamily(): AddressFamily = addressFamily(this)
internal fun String.toHttpMethod(): HttpMethod? = findHttpMethod(this)
internal fun Protocol.toNetworkProtocol(): NetworkProtocol = mapProtocol(this)
