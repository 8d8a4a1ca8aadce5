package com.solvilix.lib.networkexperience

import java.util.Collections

/**
 * Immutable experience configuration that can be built only through the internal create factory.
 * Public fields are what the rule lookups and other components read, while schema version, start
 * time, resolution policy and reliable queue stay private. The rules list is the one collection
 * copied during construction.
 */
class NetworkExperienceConfig private constructor(
    private val schemaVersion: String,
    val configVersion: String,
    private val startedAt: Long,
    val expiresAt: Long,
    val killSwitch: KillSwitch,
    private val resolutionPolicy: ConfigSelectionPolicy,
    val fallbacks: ExperienceConfig,
    val diagnosticBudget: BudgetConfig,
    val feedbackBuffer: UploadSettings,
    private val reliableQueue: SemanticVersion,
    val upload: ProbeConfig,
    val allowlist: NarrowingRule,
    val rules: List<NetworkRule>
) {
    internal companion object {
        fun create(
            schemaVersion: String,
            configVersion: String,
            startedAt: Long,
            expiresAt: Long,
            killSwitch: KillSwitch,
            resolutionPolicy: ConfigSelectionPolicy,
            fallbacks: ExperienceConfig,
            diagnosticBudget: BudgetConfig,
            feedbackBuffer: UploadSettings,
            reliableQueue: SemanticVersion,
            upload: ProbeConfig,
            allowlist: NarrowingRule,
            rules: List<NetworkRule>
        ): NetworkExperienceConfig {
            // rules is copied into a new list and wrapped read-only, so later changes to the
            // caller's list do not reach the config and readers cannot mutate it; its order is
            // kept, and that order decides ties in the rule lookup.
            return NetworkExperienceConfig(
                schemaVersion = schemaVersion,
                configVersion = configVersion,
                startedAt = startedAt,
                expiresAt = expiresAt,
                killSwitch = killSwitch,
                resolutionPolicy = resolutionPolicy,
                fallbacks = fallbacks,
                diagnosticBudget = diagnosticBudget,
                feedbackBuffer = feedbackBuffer,
                reliableQueue = reliableQueue,
                upload = upload,
                allowlist = allowlist,
                rules = Collections.unmodifiableList(ArrayList(rules))
            )
        }
    }
}
