package com.solvilix.lib.networkexperience

/**
 * The six active-diagnostic budget limits, in the order of the diagnostic_budget keys:
 * device_per_day, same_target_cooldown_seconds, max_elapsed_ms, max_transferred_bytes,
 * system_per_minute, same_target_per_minute.
 */
class BudgetConfig private constructor(
    val deviceDailyLimit: Int,
    val cooldownSeconds: Int,
    val dailyRequestLimit: Int,
    val targetLimit: Int,
    val systemMinuteLimit: Int,
    val sameTargetMinuteLimit: Int,
) {
    /** Compares the six limits; equals is left to identity. */
    fun isEquivalentTo(other: BudgetConfig): Boolean =
        deviceDailyLimit == other.deviceDailyLimit &&
            cooldownSeconds == other.cooldownSeconds &&
            dailyRequestLimit == other.dailyRequestLimit &&
            targetLimit == other.targetLimit &&
            systemMinuteLimit == other.systemMinuteLimit &&
            sameTargetMinuteLimit == other.sameTargetMinuteLimit

    /** No diagnostic may run on any day. */
    val isExhausted: Boolean get() = deviceDailyLimit == 0

    /** A per-minute limit of zero lets no diagnostic through. */
    val isLimited: Boolean get() = systemMinuteLimit == 0 || sameTargetMinuteLimit == 0

    companion object {
        /** Takes exactly six values, positionally. */
        fun create(values: List<Int>): BudgetConfig {
            require(values.size == 6) { "a diagnostic budget has six limits" }
            return BudgetConfig(values[0], values[1], values[2], values[3], values[4], values[5])
        }
    }
}
