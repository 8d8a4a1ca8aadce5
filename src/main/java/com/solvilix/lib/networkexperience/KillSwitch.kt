package com.solvilix.lib.networkexperience

/**
 * Immutable kill-switch settings; only the module-internal create can build one, and reason and
 * expiry stay private while enabled and forced are public.
 */
class KillSwitch private constructor(
    val enabled: Boolean,
    val forced: Boolean,
    private val reason: String?,
    private val expiryMillis: Long?
) {
    internal companion object {
        fun create(
            enabled: Boolean,
            forced: Boolean,
            reason: String?,
            expiryMillis: Long?
        ): KillSwitch = KillSwitch(
            enabled = enabled,
            forced = forced,
            reason = reason,
            expiryMillis = expiryMillis
        )
    }
}
