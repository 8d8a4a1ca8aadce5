/*
 * Describes one diagnostic query; construction throws IllegalArgumentException for an invalid
 * host, a timeout outside 100..3000 ms, or a byte cap outside 0..65536, bounds inclusive.
 */
package com.solvilix.lib.networkexperience

class DiagnosticQuery(
    val host: String,
    val family: NetworkDiagnosticQueryFamily,
    val timeoutMilliseconds: Int,
    private val maximumTransferredBytes: Int,
) {
    init {
        require(HostnameValidator.isValidHostname(host)) { "host is not a valid DNS hostname" }
        require(timeoutMilliseconds in 100..3000) { "timeoutMilliseconds is outside Contract v1 bounds" }
        require(maximumTransferredBytes in 0..65536) { "maximumTransferredBytes is outside Contract v1 bounds" }
    }
}
