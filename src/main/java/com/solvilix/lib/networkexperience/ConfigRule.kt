/*
 * ConfigRule is a NetworkRule whose payload is a MetricQuad of settings, and it can only be built
 * through the companion create. Rule-to-rule comparison goes through hasSameSettingsAs, which asks
 * the settings to compare their values.
 */
package com.solvilix.lib.networkexperience

class ConfigRule private constructor(
    ruleId: String,
    ruleType: ConfigKey,
    enabled: Boolean,
    scope: RuleScope,
    val settings: MetricQuad,
) : NetworkRule(ruleId, ruleType, enabled, scope) {
    /**
     * Only another ConfigRule can match. The comparison is left to the two settings.
     */
    override fun hasSameSettingsAs(other: NetworkRule): Boolean =
        other is ConfigRule && settings.sameValuesAs(other.settings)

    companion object {
        // Passes its arguments straight to the private constructor.
        fun create(
            ruleId: String,
            ruleType: ConfigKey,
            enabled: Boolean,
            scope: RuleScope,
            settings: MetricQuad,
        ): ConfigRule = ConfigRule(ruleId, ruleType, enabled, scope, settings)
    }
}
