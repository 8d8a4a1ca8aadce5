/*
 * Nine reasons for keeping an upload, from still pending through rate limits, service, network,
 * protocol, authentication and contract failures to a smaller batch or a local persistence
 * failure, each with a snake_case string.
 */
package com.solvilix.lib.networkexperience

enum class ReliableNetworkUploadRetentionReason(val wireValue: String) {
    PENDING("pending"),
    RATE_LIMITED("rate_limited"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    NETWORK_FAILURE("network_failure"),
    PROTOCOL_FAILURE("protocol_failure"),
    AUTHENTICATION_REQUIRED("authentication_required"),
    CONTRACT_FAILURE("contract_failure"),
    REDUCE_BATCH("reduce_batch"),
    LOCAL_PERSISTENCE_FAILURE("local_persistence_failure")
}
