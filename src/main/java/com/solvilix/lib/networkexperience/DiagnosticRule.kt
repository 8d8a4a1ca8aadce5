package com.solvilix.lib.networkexperience

class DiagnosticRule private constructor(
  ruleId: String,
  ruleType: ConfigKey,
  enabled: Boolean,
  scope: RuleScope,
  private val settings: RuleSettings2,
) : NetworkRule(ruleId, ruleType, enabled, scope) {
  /**
   * Only the limit is compared; id, type, enabled and scope are ignored.
   */
  override fun hasSameSettingsAs(other: NetworkRule): Boolean =
    other is DiagnosticRule && settings.limit == other.settings.limit

  companion object Factory {
    fun create(ruleId: String, ruleType: ConfigKey, enabled: Boolean, scope: RuleScope, settings: RuleSettings2): DiagnosticRule = DiagnosticRule(ruleId, ruleType, enabled, scope, settings)
  }
}
