/*
 * Accepts exactly five fixed key strings; parse returns null for any other value, so every
 * ConfigKey holds one of those five.
 */
package com.solvilix.lib.networkexperience

/** Config key parsed from its string form. */
class ConfigKey private constructor(val key: String) {
    companion object ConfigKeyFactory {
        fun parse(value: String): ConfigKey? = when (value) {
            "priority_event_budget", "slow_request_threshold", "active_diagnostic",
            "dns_incomplete_threshold", "baseline_sampling" -> ConfigKey(value)
            else -> null
        }
    }
}
