/*
 * Names the request stage at which a failure happened, plus pre-request, not-applicable and
 * unknown, each with a wire string.
 */
package com.solvilix.lib.networkexperience

enum class FailureStage(val wireValue: String) {
    PRE_REQUEST("pre_request"),
    NOT_APPLICABLE("not_applicable"),
    UNKNOWN("unknown"),
    DNS("dns"),
    CONNECT("connect"),
    TLS("tls"),
    REQUEST_SEND("request_send"),
    RESPONSE_WAIT("response_wait"),
    RESPONSE_RECEIVE("response_receive")
}
