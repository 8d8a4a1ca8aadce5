package com.solvilix.lib.networkexperience.bizcore

import com.solvilix.lib.networkexperience.DiagnosticQuery

/**
 * The resolver supplies its result only through the callback, not as a return value.
 */
interface DnsResolver {
    /**
     * Resolves the supplied diagnostic query and passes the result to the callback.
     */
    fun resolve(
        credentials: Credentials,
        query: DiagnosticQuery,
        callback: (DnsResult?) -> Unit,
    )
}
