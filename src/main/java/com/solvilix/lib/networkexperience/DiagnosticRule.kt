/*
 * Defines a network rule that carries DnsThresholdSettings alongside the base rule's id, type,
 * enabled flag and scope; Factory.create is the only way to build one.
 */
package com.solvilix.lib.networkexperience

/**
 * hasSameSettingsAs returns false for any other NetworkRule subclass, whatever its scope.
 */
class DiagnosticRule private constructor(
  ruleId: String,
  ruleType: ConfigKey,
  enabled: Boolean,
  scope: RuleScope,
  private val settings: DnsThresholdSettings,
) : NetworkRule(ruleId, ruleType, enabled, scope) {
  /**
   * Only the threshold is compared; id, type, enabled and scope are ignored.
   */
  override fun hasSameSettingsAs(other: NetworkRule): Boolean =
    other is DiagnosticRule && settings.thresholdMs == other.settings.thresholdMs

  companion object Factory {
    fun create(ruleId: String, ruleType: ConfigKey, enabled: Boolean, scope: RuleScope, settings: DnsThresholdSettings): DiagnosticRule = DiagnosticRule(ruleId, ruleType, enabled, scope, settings)
  }
}
