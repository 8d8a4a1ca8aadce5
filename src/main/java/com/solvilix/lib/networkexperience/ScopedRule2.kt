package com.solvilix.lib.networkexperience

class ScopedRule2 private constructor(ruleId: String,ruleType: ConfigKey,enabled: Boolean, scope: RuleScope,
    val settings: ElapsedSeconds) : NetworkRule(ruleId,ruleType, enabled, scope) {
    /**
     * Only settings.seconds decides a match; ruleId, enabled and scope are ignored, and
     * non-ScopedRule2 rules never match.
     */
    override fun hasSameSettingsAs(other: NetworkRule): Boolean = other is ScopedRule2 && settings.seconds == other.settings.seconds

    companion object {
        fun create(
            ruleId: String,
            ruleType: ConfigKey,
            enabled: Boolean,
            scope: RuleScope,
            settings: ElapsedSeconds,
        ): ScopedRule2 {
            return ScopedRule2(ruleId, ruleType, enabled, scope, settings)
        }
    }

}
