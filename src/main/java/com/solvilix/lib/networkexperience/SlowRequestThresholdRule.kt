package com.solvilix.lib.networkexperience

class SlowRequestThresholdRule private constructor(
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
        ): SlowRequestThresholdRule {
            return SlowRequestThresholdRule(ruleId, ruleType, enabled, scope, settings)
        }
    }

    /**
     * Two SlowRequestThresholdRule rules have the same settings only when their settings values are equal, whatever their
     * ruleId, enabled or scope; other rule kinds never do.
     */
    override fun hasSameSettingsAs(other: NetworkRule): Boolean {
        return other is SlowRequestThresholdRule && settings.value == other.settings.value
    }
}
