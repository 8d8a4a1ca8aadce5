/*
 * Names the failure categories of a request as lowercase wire strings, from no network through
 * DNS, connect, TLS, send and receive failures to protocol, other and unknown.
 */
package com.solvilix.lib.networkexperience

enum class ErrorCategory(val wireValue: String) {
    NO_NETWORK("no_network"),
    DNS_FAILURE("dns_failure"),
    DNS_TIMEOUT("dns_timeout"),
    CONNECT_TIMEOUT("connect_timeout"),
    CONNECT_REFUSED("connect_refused"),
    TLS_TIMEOUT("tls_timeout"),
    TLS_HANDSHAKE_FAILURE("tls_handshake_failure"),
    REQUEST_SEND_FAILURE("request_send_failure"),
    RESPONSE_TIMEOUT("response_timeout"),
    RESPONSE_RECEIVE_FAILURE("response_receive_failure"),
    PROTOCOL_ERROR("protocol_error"),
    OTHER_NETWORK_ERROR("other_network_error"),
    UNKNOWN("unknown")
}
