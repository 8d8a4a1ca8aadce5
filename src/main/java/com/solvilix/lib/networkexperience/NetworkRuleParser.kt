/*
 * Turns a JSON array of remote config rules into an unmodifiable list of NetworkRule values,
 * throwing on the first invalid entry. Each rule's common fields and scope are decoded first. Then
 * rule_type selects a settings decoder, which adds type-specific scope checks and numeric ranges.
 * Targets are checked against the remote allowlist, and active-diagnostic budgets are bounded by
 * the global budget. After every rule decodes, IDs must be unique and enabled rules must not
 * conflict.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.solvilix.lib.networkexperience.RuleValidation.fitsWithin
import com.solvilix.lib.networkexperience.RuleValidation.isLengthInRange
import java.util.Collections

internal object NetworkRuleParser {
    /**
     * Key set the rule object itself is checked against; decodeRule reads all five.
     */
    private val RULE_KEYS = setOf("rule_id", "rule_type", "enabled", "scope", "settings")
    /**
     * Scope keys, all read as optional in decodeScope, so an empty scope object is accepted with
     * every scope field absent.
     */
    private val SCOPE_KEYS = setOf("platform", "app_version", "target", "diagnostic_type", "network_cohort")
    /**
     * Keys of a budget_override object; decodeBudget reads all six in a fixed positional order.
     */
    private val BUDGET_KEYS =
        setOf(
            "device_per_day",
            "same_target_cooldown_seconds",
            "max_elapsed_ms",
            "max_transferred_bytes",
            "system_per_minute",
            "same_target_per_minute",
        )

    fun parseRules(
        values: JsonArray,
        allowlist: NarrowingRule,
        globalBudget: BudgetConfig,
    ): List<NetworkRule> {
        // Caps the array at 1000 entries before any decoding, so an oversized config fails before
        // any rule is read.
        require(values.size() <= 1000) { "too many config rules" }
        val rules =
            values.map {
                require(it.isJsonObject) { "config rule must be an object" }
                it.asJsonObject.decodeRule(allowlist, globalBudget)
            }
        // Compares the distinct-ID count with the rule count. For example, IDs a, b, a give 2
        // versus 3 and fail.
        require(rules.map(NetworkRule::ruleId).toSet().size == rules.size) { "config rule IDs must be unique" }
        rules.checkConflicts()
        // Copying into a fresh ArrayList before wrapping keeps the returned list separate from the
        // mapped list.
        return Collections.unmodifiableList(ArrayList(rules))
    }

    private fun JsonObject.decodeRule(
        allowlist: NarrowingRule,
        globalBudget: BudgetConfig,
    ): NetworkRule {
        requireKeys(RULE_KEYS)
        val id = getString("rule_id")
        // IDs are limited by isBoundedToken with a bound of 128, the same bound used for route
        // IDs.
        require(isBoundedToken(id, 128)) { "invalid config rule ID" }
        val type =
            requireNotNull(ConfigKey.parse(getString("rule_type"))) {
                "invalid config rule type"
            }
        val enabled = getBoolean("enabled")
        val scope = getObject("scope").decodeScope(allowlist)
        val settings = getObject("settings")
        // Dispatch uses the parsed key string. A key that ConfigKey.parse accepts but that is not
        // listed here reaches the else branch and throws IllegalStateException instead of
        // IllegalArgumentException.
        return when (type.key) {
            "baseline_sampling" -> settings.decodeBaselineSampling(id, type, enabled, scope)

            "dns_incomplete_threshold" ->
                settings.decodeDnsThreshold(id, type, enabled, scope)

            "slow_request_threshold" -> settings.decodeSlowThreshold(id, type, enabled, scope)

            "priority_event_budget" -> settings.decodePriorityBudget(id, type, enabled, scope)

            "active_diagnostic" ->
                settings.decodeActiveDiagnostic(
                    id,
                    type,
                    enabled,
                    scope,
                    globalBudget,
                )

            else -> error("validated config rule type has no decoder")
        }
    }

    private fun JsonObject.decodeScope(allowlist: NarrowingRule): RuleScope {
        requireKeys(emptySet(), SCOPE_KEYS)
        val platform =
            getOptionalString("platform")?.let { value ->
                requireNotNull(ClientPlatform.parse(value)) { "invalid rule platform" }
            }
        val version =
            get("app_version")?.let { value ->
                require(value.isJsonObject) { "app_version must be an object" }
                value.asJsonObject.decodeVersionRange()
            }
        val target =
            get("target")?.let { value ->
                require(value.isJsonObject) { "target must be an object" }
                value.asJsonObject.decodeTarget(allowlist)
            }
        val diagnostic =
            getOptionalString("diagnostic_type")?.let { value ->
                requireNotNull(DiagnosticStep.parse(value)) { "invalid diagnostic type" }
            }
        val cohort =
            getOptionalString("network_cohort")?.let { value ->
                requireNotNull(IpClassification.parse(value)) { "invalid network cohort" }
            }
        // Any key absent from the scope object passes null for that field here.
        return RuleScope.of(platform, version, target, diagnostic, cohort)
    }

    private fun JsonObject.decodeTarget(allowlist: NarrowingRule): ServerAddress {
        requireKeys(setOf("host"), setOf("route_id"))
        val host = getString("host")
        val routeId = getOptionalString("route_id")
        // Host and route are validated before the target is built, and the built target must then
        // match the allowlist, so a well-formed host outside it still fails.
        require(isValid(host)) { "invalid rule target host" }
        require(routeId == null || isBoundedToken(routeId, 128)) { "invalid rule target route" }
        val target = ServerAddress.create(host, routeId)
        require(allowlist.matches(target)) { "rule target is outside remote allowlist" }
        return target
    }

    private fun JsonObject.decodeVersionRange(): StringPair {
        requireKeys(emptySet(), setOf("min_inclusive", "max_exclusive"))
        // At least one bound must be present, so an empty object is rejected while one with only
        // min_inclusive is accepted. The bounds are length-checked only and never compared with
        // each other.
        require(size() > 0) { "version range must not be empty" }
        val minimum = getOptionalString("min_inclusive")
        val maximum = getOptionalString("max_exclusive")
        require(minimum == null || minimum.isLengthInRange(1, 32)) { "invalid minimum version" }
        require(maximum == null || maximum.isLengthInRange(1, 32)) { "invalid maximum version" }
        return StringPair.FACTORY.create(minimum, maximum)
    }

    private fun JsonObject.decodeBaselineSampling(
        id: String,
        type: ConfigKey,
        enabled: Boolean,
        scope: RuleScope,
    ): NetworkRule {
        requireKeys(setOf("sample_rate"))
        // sample_rate goes through readNumber, which accepts only numbers from 0 to 0.01
        // inclusive.
        return BaselineSamplingRule.create(
            id,
            type,
            enabled,
            scope,
            ElapsedSeconds.create(RuleValidation.readNumber(this, "sample_rate")),
        )
    }

    private fun JsonObject.decodeDnsThreshold(
        id: String,
        type: ConfigKey,
        enabled: Boolean,
        scope: RuleScope,
    ): NetworkRule {
        // This rule type must name a target and leave diagnostic_type and network_cohort unset;
        // threshold_ms is then bounded to 1000 through 5000.
        require(scope.target != null && scope.diagnosticType == null && scope.networkCohort == null) {
            "DNS incomplete threshold requires a target and forbids diagnostic scope"
        }
        requireKeys(setOf("threshold_ms"))
        return DiagnosticRule.create(
            id,
            type,
            enabled,
            scope,
            DnsThresholdSettings.create(getInt("threshold_ms", 1_000..5_000)),
        )
    }

    private fun JsonObject.decodeSlowThreshold(
        id: String,
        type: ConfigKey,
        enabled: Boolean,
        scope: RuleScope,
    ): NetworkRule {
        // Unlike the DNS rule, this one also needs the target's path to be non-null, so a
        // host-only target is rejected.
        require(scope.target?.path != null && scope.diagnosticType == null && scope.networkCohort == null) {
            "slow request threshold requires a route target and forbids diagnostic scope"
        }
        requireKeys(setOf("logical_request_threshold_ms"))
        // logical_request_threshold_ms must lie between 500 and 120000.
        return SlowRequestThresholdRule.create(
            id,
            type,
            enabled,
            scope,
            IntValue.create(
                getInt(
                    "logical_request_threshold_ms",
                    500..120_000,
                ),
            ),
        )
    }

    private fun JsonObject.decodePriorityBudget(
        id: String,
        type: ConfigKey,
        enabled: Boolean,
        scope: RuleScope,
    ): NetworkRule {
        requireKeys(
            setOf("per_minute_count", "per_minute_bytes", "burst_count", "burst_bytes"),
        )
        // The four values are positional. Their order in this list must match what
        // MetricQuad.fromValues expects. Zero is allowed for each.
        return ConfigRule.create(
            id,
            type,
            enabled,
            scope,
            MetricQuad.fromValues(
                listOf(
                    getInt("per_minute_count", 0..10),
                    getInt("per_minute_bytes", 0..32_768),
                    getInt("burst_count", 0..20),
                    getInt("burst_bytes", 0..65_536),
                ),
            ),
        )
    }

    private fun JsonObject.decodeActiveDiagnostic(
        id: String,
        type: ConfigKey,
        enabled: Boolean,
        scope: RuleScope,
        globalBudget: BudgetConfig,
    ): NetworkRule {
        // Both a target and a diagnostic type are required here; network_cohort stays optional
        // except for the address_family check below.
        require(scope.target != null && scope.diagnosticType != null) { "active diagnostic requires target and diagnostic type" }
        requireKeys(setOf("allowed", "budget_override"))
        val budget = getObject("budget_override").decodeBudget()
        // fitsWithin treats cooldown as a lower bound and the other limits as upper bounds. An
        // override with cooldown 3600 against a global 7200 is rejected even if every count is
        // smaller.
        require(budget.fitsWithin(globalBudget)) { "active diagnostic budget expands global budget" }
        // For address_family diagnostics the cohort must be one of the two IPv6 cohorts, and a
        // missing cohort also fails.
        if (scope.diagnosticType.value == "address_family") {
            require(
                scope.networkCohort?.value == "education_ipv6" ||
                    scope.networkCohort?.value == "overseas_ipv6",
            ) {
                "address-family diagnostic requires an IPv6 cohort"
            }
        }
        return ScopedRule.FACTORY.create(
            id,
            type,
            enabled,
            scope,
            RuleSettings.FACTORY.create(getBoolean("allowed"), budget),
        )
    }

    private fun JsonObject.decodeBudget(): BudgetConfig {
        // The list is positional for BudgetConfig.create, so reordering entries changes which
        // limit each value sets. The cooldown range of 3600 to 86400 seconds keeps an override
        // between one hour and one day.
        requireKeys(BUDGET_KEYS)
        return BudgetConfig.create(
            listOf(
                getInt("device_per_day", 0..3),
                getInt("same_target_cooldown_seconds", 3_600..86_400),
                getInt("max_elapsed_ms", 100..3_000),
                getInt("max_transferred_bytes", 0..65_536),
                getInt("system_per_minute", 0..1_200),
                getInt("same_target_per_minute", 0..300),
            ),
        )
    }

    // 启用的规则两两比较：同类型、同平台且作用域重叠时即视为冲突，除非规则本身允许重叠。
    private fun List<NetworkRule>.checkConflicts() {
        // Disabled rules are skipped, and drop(index + 1) compares each unordered pair once. A
        // pair conflicts only when type and platform are equal (two null platforms count as
        // equal), the scopes are compatible and the settings differ. For example, two enabled
        // slow_request_threshold rules with compatible scopes and thresholds 800 and 900 fail,
        // while identical settings pass.
        val enabledRules = filter { it.enabled }
        enabledRules.forEachIndexed { index, first ->
            enabledRules.drop(index + 1).forEach { second ->
                require(first.ruleType.key != second.ruleType.key || first.scope.platform != second.scope.platform || !first.scope.isCompatibleWith(second.scope) || first.hasSameSettingsAs(second)) {
                    "enabled config rules conflict"
                }
            }
        }
    }
}
