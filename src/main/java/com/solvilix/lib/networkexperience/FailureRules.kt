/*
 * Two fixed rules over failure data: which failure stages allow a retry, and whether an error
 * category agrees with the terminal state.
 */
package com.solvilix.lib.networkexperience

internal object FailureRules {
    fun isRetryableStage(stage: FailureStage): Boolean = stage in setOf(
        FailureStage.DNS,
        FailureStage.CONNECT,
        FailureStage.TLS,
        FailureStage.REQUEST_SEND,
        FailureStage.RESPONSE_WAIT,
        FailureStage.RESPONSE_RECEIVE,
        FailureStage.UNKNOWN
    )

    fun isTimeoutConsistent(category: ErrorCategory, state: TerminalState): Boolean {
        val timeoutCategories = setOf(
            ErrorCategory.DNS_TIMEOUT,
            ErrorCategory.CONNECT_TIMEOUT,
            ErrorCategory.TLS_TIMEOUT,
            ErrorCategory.RESPONSE_TIMEOUT
        )
        // The check works both ways: a timeout state needs a timeout category, and any other state
        // must not have one, so CONNECT_TIMEOUT with NETWORK_ERROR fails.
        return if (state == TerminalState.NETWORK_TIMEOUT) {
            category in timeoutCategories
        } else {
            category !in timeoutCategories
        }
    }
}
