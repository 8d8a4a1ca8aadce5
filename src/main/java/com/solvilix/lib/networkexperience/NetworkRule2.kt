package com.solvilix.lib.networkexperience

class NetworkRule2 private constructor(
    ruleId: String,
    ruleType: ConfigKey,
    enabled: Boolean,
    scope: RuleScope,
    val settings: IntValue,
) : NetworkRule(ruleId, ruleType, enabled, scope) {
    companion object {
        fun create(
            ruleId: String,
            ruleType: ConfigKey,
            enabled: Boolean,
            scope: RuleScope,
            settings: IntValue,
        ): NetworkRule2 {
            return NetworkRule2(ruleId, ruleType, enabled, scope, settings)
        }
    }

    /**
     * Two NetworkRule2 rules have the same settings only when their settings values are equal, whatever their
     * ruleId, enabled or scope; other rule kinds never do.
     */
    override fun hasSameSettingsAs(other: NetworkRule): Boolean {
        return other is NetworkRule2 && settings.value == other.settings.value
    }
}
