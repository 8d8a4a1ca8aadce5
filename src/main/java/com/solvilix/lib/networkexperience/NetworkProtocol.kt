/*
 * HTTP protocol versions, with h2 as the wire string for HTTP/2.
 */
package com.solvilix.lib.networkexperience

enum class NetworkProtocol(val wireValue: String) {
    HTTP_1_1("http/1.1"),
    HTTP_2("h2"),
    UNKNOWN("unknown")
}
