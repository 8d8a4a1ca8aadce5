/*
 * Seven request stages, declared from queueing through DNS, connect and TLS to sending, waiting
 * and receiving, each with a snake_case string.
 */
package com.solvilix.lib.networkexperience

enum class RequestStage(val wireValue: String) {
    QUEUE("queue"),
    DNS("dns"),
    CONNECT("connect"),
    TLS("tls"),
    REQUEST_SEND("request_send"),
    RESPONSE_WAIT("response_wait"),
    RESPONSE_RECEIVE("response_receive")
}
