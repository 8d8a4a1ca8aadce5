package com.solvilix.lib.networkexperience

/**
 * Any Int is accepted, including zero or negative; DiagnosticRule compares it in hasSameSettingsAs.
 */
class DnsThresholdSettings private constructor(val thresholdMs: Int) {
  companion object Factory {
    fun create(thresholdMs: Int): DnsThresholdSettings = DnsThresholdSettings(thresholdMs)
  }
}
