/*
 * Maps an I/O exception from a request to a terminal result made of state, failure stage, error
 * category and platform error code. Checks run in a fixed order and the first match wins. The
 * order is: no network at start, unknown host, protocol error, socket timeout at a known stage, an
 * errno found in the cause chain, and finally a category derived from the stage alone. The
 * exception's simple class name is sent as the platform code only when it passes the safe-name
 * check, otherwise null.
 */
package com.solvilix.lib.networkexperience

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.IdentityHashMap

internal object NetworkErrorClassifier {
    fun classify(
        exception: IOException,
        stage: FailureStage,
        networkTypeAtStart: NetworkType
    ): TerminalResult {
        // PRE_REQUEST and NOT_APPLICABLE are reported as UNKNOWN, while other stages pass through,
        // so DNS stays DNS.
        val effectiveStage = stage
            .takeUnless { it == FailureStage.PRE_REQUEST || it == FailureStage.NOT_APPLICABLE }
            ?: FailureStage.UNKNOWN
        val safeName = exception::class.java.simpleName.takeIf(FieldValidators::isSafeExceptionName)

        // No network at start overrides the exception type, so even an UnknownHostException is
        // reported as NO_NETWORK.
        if (networkTypeAtStart == NetworkType.NONE) {
            return TerminalResult.networkError(
                terminalState = TerminalState.NETWORK_ERROR,
                failureStage = effectiveStage,
                errorCategory = ErrorCategory.NO_NETWORK,
                platformErrorCode = safeName
            )
        }

        // A host lookup failure always reports the DNS stage, whatever stage the caller passed.
        if (exception is UnknownHostException) {
            return TerminalResult.networkError(
                terminalState = TerminalState.NETWORK_ERROR,
                failureStage = FailureStage.DNS,
                errorCategory = ErrorCategory.DNS_FAILURE,
                platformErrorCode = safeName
            )
        }

        if (exception is ProtocolException) {
            return TerminalResult.networkError(
                terminalState = TerminalState.NETWORK_ERROR,
                failureStage = effectiveStage,
                errorCategory = ErrorCategory.PROTOCOL_ERROR,
                platformErrorCode = safeName
            )
        }

        // A timeout at REQUEST_SEND or UNKNOWN has no timeout category. It falls through to the
        // errno and stage checks and ends as NETWORK_ERROR, which keeps
        // FailureRules.isTimeoutConsistent true.
        if (exception is SocketTimeoutException) {
            val timeoutCategory = when (effectiveStage) {
                FailureStage.DNS -> ErrorCategory.DNS_TIMEOUT
                FailureStage.CONNECT -> ErrorCategory.CONNECT_TIMEOUT
                FailureStage.TLS -> ErrorCategory.TLS_TIMEOUT
                FailureStage.RESPONSE_WAIT, FailureStage.RESPONSE_RECEIVE -> ErrorCategory.RESPONSE_TIMEOUT
                else -> null
            }
            if (timeoutCategory != null) {
                return TerminalResult.networkError(
                    terminalState = TerminalState.NETWORK_TIMEOUT,
                    failureStage = effectiveStage,
                    errorCategory = timeoutCategory,
                    platformErrorCode = safeName
                )
            }
        }

        findErrnoCategory(exception)?.let { category ->
            return TerminalResult.networkError(
                terminalState = TerminalState.NETWORK_ERROR,
                failureStage = effectiveStage,
                errorCategory = category,
                platformErrorCode = safeName
            )
        }

        return TerminalResult.networkError(
            terminalState = TerminalState.NETWORK_ERROR,
            failureStage = effectiveStage,
            errorCategory = categoryForStage(effectiveStage),
            platformErrorCode = safeName
        )
    }

    /**
     * Walks the cause chain looking for an ErrnoException. It stops after 8 links or on a repeat,
     * which the identity set detects even for exceptions that override equals.
     */
    private fun findErrnoCategory(throwable: Throwable): ErrorCategory? {
        val seen = Collections.newSetFromMap<Throwable>(IdentityHashMap())
        var current: Throwable? = throwable
        var depth = 0
        while (current != null && depth < 8 && seen.add(current)) {
            if (current is ErrnoException) {
                return categoryForErrno(current.errno)
            }
            current = current.cause
            depth += 1
        }
        return null
    }

    private fun categoryForErrno(errno: Int): ErrorCategory? = categorizeErrno(
        errno = errno,
        refusedErrno = OsConstants.ECONNREFUSED,
        noNetworkErrnos = intArrayOf(OsConstants.ENETDOWN, OsConstants.ENETUNREACH, OsConstants.EHOSTUNREACH)
    )

    /**
     * Takes the errno values as parameters, so the mapping itself doesn't read OsConstants. An
     * errno matching neither gives null, and classify falls back to the stage.
     */
    internal fun categorizeErrno(errno: Int, refusedErrno: Int, noNetworkErrnos: IntArray): ErrorCategory? =
        when (errno) {
            refusedErrno -> ErrorCategory.CONNECT_REFUSED
            in noNetworkErrnos -> ErrorCategory.NO_NETWORK
            else -> null
        }

    /**
     * The when has no else branch, so a new FailureStage must be mapped here before the code
     * compiles. CONNECT and RESPONSE_WAIT share the generic OTHER_NETWORK_ERROR.
     */
    private fun categoryForStage(stage: FailureStage): ErrorCategory = when (stage) {
        FailureStage.PRE_REQUEST,
        FailureStage.NOT_APPLICABLE,
        FailureStage.UNKNOWN -> ErrorCategory.UNKNOWN
        FailureStage.DNS -> ErrorCategory.DNS_FAILURE
        FailureStage.TLS -> ErrorCategory.TLS_HANDSHAKE_FAILURE
        FailureStage.REQUEST_SEND -> ErrorCategory.REQUEST_SEND_FAILURE
        FailureStage.RESPONSE_RECEIVE -> ErrorCategory.RESPONSE_RECEIVE_FAILURE
        FailureStage.CONNECT,
        FailureStage.RESPONSE_WAIT -> ErrorCategory.OTHER_NETWORK_ERROR
    }
}
