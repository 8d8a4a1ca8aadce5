/*
 * Holds sampling and fallback settings; createDefault, the only way to build an instance, returns
 * a switched-off config in "disabled" mode with rate 0.001 and a 2,000 ms timeout.
 */
package com.solvilix.lib.networkexperience

class ExperienceConfig private constructor(
    val rate: Double,
    val timeoutMillis: Int,
    val mode: String,
    val enabled: Boolean,
    val fallbackPolicy: String,
) {
    companion object {
        fun createDefault(): ExperienceConfig {
            return ExperienceConfig(
                enabled = false,
                rate = 0.001,
                timeoutMillis = 2_000,
                mode = "disabled",
                fallbackPolicy = "reject_and_use_fallbacks",
            )
        }
    }
}
