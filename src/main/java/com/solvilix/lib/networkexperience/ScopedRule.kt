package com.solvilix.lib.networkexperience

public class ScopedRule private constructor(
    ruleId: String,
    ruleType: ConfigKey,
    enabled: Boolean,
    scope: RuleScope,
    public val settings: RuleSettings,
) : NetworkRule(ruleId, ruleType, enabled, scope) {
    /**
     * Only another ScopedRule can match, and only settings are compared. ruleId, type, enabled
     * and scope are ignored.
     */
    public override fun hasSameSettingsAs(other: NetworkRule): Boolean =
        other is ScopedRule && settings.matchesSettings(other.settings)

    public companion object {
        public val FACTORY: Factory = Factory()
    }

    public class Factory {
        public fun create(ruleId: String, ruleType: ConfigKey, enabled: Boolean, scope: RuleScope, settings: RuleSettings): ScopedRule = ScopedRule(ruleId, ruleType, enabled, scope, settings)
    }
}
