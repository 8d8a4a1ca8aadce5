/*
 * Wraps one of four accepted diagnostic step names; parse returns null for any other string,
 * matched exactly.
 */
package com.solvilix.lib.networkexperience

class DiagnosticStep private constructor(val value: String) {
    companion object {
        fun parse(value: String): DiagnosticStep? = when (value) {
            "dns_resolver", "target_address", "address_family", "connection_reuse" -> DiagnosticStep(value)
            else -> null
        }
    }
}
