/*
 * Lists why the diagnostic budget refused a diagnostic: bad input, disabled, no storage, or one of
 * the four daily, cooldown and per-minute limits.
 */
package com.solvilix.lib.networkexperience

enum class NetworkDiagnosticBudgetDenialReason(val wireValue: String) {
    INVALID_INPUT("invalid_input"),
    DISABLED("disabled"),
    STORAGE_UNAVAILABLE("storage_unavailable"),
    DEVICE_DAILY_LIMIT("device_daily_limit"),
    SAME_TARGET_COOLDOWN("same_target_cooldown"),
    SYSTEM_MINUTE_LIMIT("system_minute_limit"),
    SAME_TARGET_MINUTE_LIMIT("same_target_minute_limit")
}
