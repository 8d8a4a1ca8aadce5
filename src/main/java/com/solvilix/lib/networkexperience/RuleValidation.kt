/*
 * Validation helpers for rule parsing: bounded rate reading, budget comparison and code-point
 * length checks.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonObject
import java.math.BigDecimal

internal object RuleValidation {
    fun readNumber(
        `object`: JsonObject,
        name: String,
    ): Double {
        val value =
            `object`.get(name)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                ?.asJsonPrimitive
        require(value != null) { "$name must be a number" }
        val decimal =
            runCatching { BigDecimal(value.asString) }
                .getOrElse {
                    // 无法解析时：含非零数字的值必须是正数且指数为负（按 0 处理），否则超出范围。
                    val mantissa = value.asString.substringBefore('e', value.asString.substringBefore('E'))
                    if (mantissa.any { it in '1'..'9' }) {
                        val exponent = value.asString.substringAfter('e', value.asString.substringAfter('E', ""))
                        require(!mantissa.contains('-') && exponent.contains('-')) { "$name is outside Contract v1" }
                    }
                    // getOrElse is inline, so this returns from readNumber itself and skips the
                    // range check below; text BigDecimal cannot parse, such as an overflowing
                    // exponent, lands here.
                    return 0.0
                }
        // The parsed value must lie in 0 to 0.01 inclusive, so 5e-3 gives 0.005 while 0.02 or
        // -0.001 fail.
        require(decimal >= BigDecimal.ZERO && decimal <= BigDecimal("0.01")) {
            "$name is outside Contract v1"
        }
        return decimal.toDouble()
    }

    /**
     * Cooldown must be at least the global one, since a longer wait is stricter, and every other
     * field must be at most its global value.
     */
    fun BudgetConfig.fitsWithin(global: BudgetConfig): Boolean =
        deviceDailyLimit <= global.deviceDailyLimit &&
            cooldownSeconds >= global.cooldownSeconds &&
            dailyRequestLimit <= global.dailyRequestLimit &&
            targetLimit <= global.targetLimit &&
            systemMinuteLimit <= global.systemMinuteLimit &&
            sameTargetMinuteLimit <= global.sameTargetMinuteLimit

    fun String.isLengthInRange(
        minimum: Int,
        maximum: Int,
    ): Boolean {
        // Counts code points, so a character outside the Basic Multilingual Plane counts once
        // though it takes two chars.
        val count = codePointCount(0, length)
        return count in minimum..maximum
    }
}
