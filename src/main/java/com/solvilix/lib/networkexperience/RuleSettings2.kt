package com.solvilix.lib.networkexperience

/**
 * Any Int is accepted, including zero or negative; DiagnosticRule compares it for conflicts.
 */
class RuleSettings2 private constructor(val limit: Int) {
  companion object Factory {
    fun create(limit: Int): RuleSettings2 = RuleSettings2(limit)
  }
}
