package com.solvilix.lib.networkexperience

/**
 * Subclasses define when two rules conflict.
 */
abstract class NetworkRule protected constructor(
    val ruleId: String,
    val ruleType: ConfigKey,
    val enabled: Boolean,
    val scope: RuleScope,
) {
    abstract fun conflictsWith(other: NetworkRule): Boolean
}
