/*
 * Holds the final outcome of a request and can only be built through three factory methods, each
 * of which fixes the fields that do not apply: invalid fills in unknowns, networkError validates a
 * timeout or error, and httpStatus records a response code.
 */
package com.solvilix.lib.networkexperience

data class TerminalResult private constructor(
    val terminalState: TerminalState,
    val terminationOrigin: TerminationOrigin,
    val systemPolicyDisposition: SystemPolicyDisposition?,
    val failureStage: FailureStage,
    val errorCategory: ErrorCategory?,
    val platformErrorCode: String?,
    val httpStatusCode: Int?,
) {
    companion object TerminalResultFactory {
        fun invalid(): TerminalResult = TerminalResult(
            TerminalState.INVALID, TerminationOrigin.UNKNOWN, null, FailureStage.UNKNOWN, null, null, null,
        )
        fun networkError(
            terminalState: TerminalState,
            failureStage: FailureStage,
            errorCategory: ErrorCategory,
            platformErrorCode: String?,
        ): TerminalResult {
            // Origin is always NATURAL and the HTTP status is null here; the category must agree
            // with timeout versus error, and the stage must be one that FailureRules treats as
            // retryable.
            require(terminalState == TerminalState.NETWORK_TIMEOUT ||
                terminalState == TerminalState.NETWORK_ERROR) { "terminalState must be a network timeout or network error" }
            require(FailureRules.isTimeoutConsistent(errorCategory, terminalState)) { "errorCategory does not match terminalState" }
            require(FailureRules.isRetryableStage(failureStage)) { "failureStage is not a network stage" }
            require(platformErrorCode == null || FieldValidators.isValidPlatformErrorCode(platformErrorCode)) { "platformErrorCode does not satisfy Contract v1" }
            return TerminalResult(terminalState, TerminationOrigin.NATURAL, null,
                failureStage, errorCategory, platformErrorCode, null)
        }
        fun httpStatus(statusCode: Int): TerminalResult {
            // Any code from 100 to 599, including 404 or 500, yields NETWORK_SUCCESS; a code of
            // 600 throws IllegalArgumentException.
            require(statusCode in 100..599) { "httpStatusCode is outside Contract v1 bounds" }
            return TerminalResult(TerminalState.NETWORK_SUCCESS, TerminationOrigin.NATURAL, null, FailureStage.NOT_APPLICABLE,
                null, null, statusCode)
        }
    }
}
