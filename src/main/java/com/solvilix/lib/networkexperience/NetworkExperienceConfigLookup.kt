/*
 * Picks, for a rule type and client environment, the enabled rule whose scope matches and names
 * the most fields, then exposes its settings through typed accessors. Scope matching checks
 * platform, app version range, target, diagnostic type and network cohort, and an absent field
 * matches anything. Each accessor returns null when no rule matches or the winner is not of the
 * expected rule class.
 */
package com.solvilix.lib.networkexperience

private fun matchesVersionRange(range: StringPair, version: String): Boolean {
    val minVersion = range.first
    val maxVersion = range.second
    // Lower bound inclusive, upper bound exclusive under compareConfigVersions; a null bound is
    // open.
    return (minVersion == null || compareConfigVersions(version, minVersion) >= 0) &&
            (maxVersion == null || compareConfigVersions(version, maxVersion) < 0)
}

private fun matchesRule(scope: RuleScope, context: ClientEnvironment): Boolean {
    if (scope.platform != null && scope.platform.value != "android") return false
    if (scope.appVersionRange != null && !matchesVersionRange(scope.appVersionRange, context.appVersion)) return false
    if (scope.target != null && !matchesTarget(scope.target, context.target)) return false
    // A diagnostic type with a value never matches when the context has none.
    if (scope.diagnosticType != null && scope.diagnosticType.value != null && scope.diagnosticType.value != context.diagnosticType?.value) return false
    if (scope.networkCohort != null && scope.networkCohort.value != null && scope.networkCohort.value != context.networkCohort?.value) return false
    return true
}

private fun matchesTarget(target: ServerAddress, classified: ClassifiedTarget?): Boolean {
    // A missing classified target never matches; a null path accepts any route, otherwise the path
    // must equal routeId.
    if (classified == null || target.host != classified.host) return false
    return target.path == null || target.path == classified.routeId
}

private fun findBestRule(config: NetworkExperienceConfig, ruleType: String, context: ClientEnvironment): NetworkRule? {
    var best: NetworkRule? = null
    // Starts below zero so a matching scope with no fields can still win.
    var bestSpecificity = -1

    for (rule in config.rules) {
        if (!rule.enabled || rule.ruleType.key != ruleType) continue
        if (matchesRule(rule.scope, context)) {
            // Strictly greater, so among equally specific matches the earliest rule in the list is
            // kept.
            if (rule.scope.presentFieldCount() > bestSpecificity) {
                bestSpecificity = rule.scope.presentFieldCount()
                best = rule
            }
        }
    }

    return best
}

fun NetworkExperienceConfig.findActiveDiagnostic(context: ClientEnvironment): RuleSettings? {
    val rule = findBestRule(this, "active_diagnostic", context)
    return if (rule is ScopedRule) rule.settings else null
}

fun NetworkExperienceConfig.findBaselineSampling(context: ClientEnvironment): Double? {
    val rule = findBestRule(this, "baseline_sampling", context)
    return if (rule is BaselineSamplingRule) rule.settings?.rate else null
}

fun NetworkExperienceConfig.findPriorityEventBudget(context: ClientEnvironment): MetricQuad? {
    val rule = findBestRule(this, "priority_event_budget", context)
    return if (rule is ConfigRule) rule.settings else null
}

fun NetworkExperienceConfig.findSlowRequestThreshold(context: ClientEnvironment): Int? {
    val rule = findBestRule(this, "slow_request_threshold", context)
    return if (rule is SlowRequestThresholdRule) rule.settings?.value else null
}
