/*
 * Lists why an ingest batch is retried; BatchResponseParser picks every reason except
 * NETWORK_FAILURE.
 */
package com.solvilix.lib.networkexperience

enum class NetworkIngestRetryReason(val wireValue: String) {
    PENDING("pending"),
    RATE_LIMITED("rate_limited"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    NETWORK_FAILURE("network_failure"),
    PROTOCOL_FAILURE("protocol_failure")
}
