package com.solvilix.lib.networkexperience

/**
 * Subclasses define when two rules have the same settings; overlapping enabled rules must.
 */
abstract class NetworkRule protected constructor(
    val ruleId: String,
    val ruleType: ConfigKey,
    val enabled: Boolean,
    val scope: RuleScope,
) {
    abstract fun hasSameSettingsAs(other: NetworkRule): Boolean
}
