/*
 * Four end states: network success, network error, network timeout or invalid.
 */
package com.solvilix.lib.networkexperience

enum class TerminalState(val wireValue: String) {
    NETWORK_SUCCESS("network_success"),
    NETWORK_ERROR("network_error"),
    NETWORK_TIMEOUT("network_timeout"),
    INVALID("invalid")
}
