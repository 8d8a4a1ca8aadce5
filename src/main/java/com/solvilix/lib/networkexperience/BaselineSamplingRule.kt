package com.solvilix.lib.networkexperience

class BaselineSamplingRule private constructor(ruleId: String,ruleType: ConfigKey,enabled: Boolean, scope: RuleScope,
    val settings: ElapsedSeconds) : NetworkRule(ruleId,ruleType, enabled, scope) {
    /**
     * Only settings.rate decides a match; ruleId, enabled and scope are ignored, and
     * non-BaselineSamplingRule rules never match.
     */
    override fun hasSameSettingsAs(other: NetworkRule): Boolean = other is BaselineSamplingRule && settings.rate == other.settings.rate

    companion object {
        fun create(
            ruleId: String,
            ruleType: ConfigKey,
            enabled: Boolean,
            scope: RuleScope,
            settings: ElapsedSeconds,
        ): BaselineSamplingRule {
            return BaselineSamplingRule(ruleId, ruleType, enabled, scope, settings)
        }
    }

}
