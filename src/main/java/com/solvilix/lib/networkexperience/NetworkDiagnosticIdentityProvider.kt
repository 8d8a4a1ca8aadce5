package com.solvilix.lib.networkexperience

/**
 * A single-method interface, so a lambda can serve as the provider; null means no identity.
 */
fun interface NetworkDiagnosticIdentityProvider {
    fun identityAt(timeMs: Long): NetworkDiagnosticIdentity?
}
