/*
 * Describes where a rule applies through five optional fields, any of which may be null.
 * presentFieldCount scores how specific a scope is, and isCompatibleWith tells whether two scopes
 * can overlap.
 */
package com.solvilix.lib.networkexperience

/**
 * The constructor is private; instances come only from of.
 */
class RuleScope private constructor(
    val platform: ClientPlatform?,
    val appVersionRange: StringPair?,
    val target: ServerAddress?,
    val diagnosticType: DiagnosticStep?,
    val networkCohort: IpClassification?
) {
    companion object {
        fun of(
            platform: ClientPlatform?,
            appVersionRange: StringPair?,
            target: ServerAddress?,
            diagnosticType: DiagnosticStep?,
            networkCohort: IpClassification?
        ): RuleScope = RuleScope(platform, appVersionRange, target, diagnosticType, networkCohort)
    }

    /**
     * A target path counts toward diagnosticType even when that is null, so a target with only a
     * path scores 2.
     */
    fun presentFieldCount(): Int = (if (target != null) 1 else 0) +
        (if (diagnosticType != null || target?.path != null) 1 else 0) +
        (if (networkCohort != null) 1 else 0) +
        (if (platform != null) 1 else 0) +
        (if (appVersionRange != null) 1 else 0)

    /**
     * A field left null on either side matches anything, so android against null is compatible and
     * android against ios is not.
     */
    fun isCompatibleWith(other: RuleScope): Boolean {
        if (platform != null && other.platform != null && platform.value != other.platform.value) return false
        if (diagnosticType != null && other.diagnosticType != null && diagnosticType.value != other.diagnosticType.value) return false
        if (networkCohort != null && other.networkCohort != null && networkCohort.value != other.networkCohort.value) return false
        if (target != null && other.target != null) {
            // When both sides have a target, hosts must be equal, while paths are compared only
            // when both are set.
            if (target.host != other.target.host) return false
            if (target.path != null && other.target.path != null && target.path != other.target.path) return false
        }
        // The appVersionRange field is decided last, by rangesOverlap.
        return rangesOverlap(appVersionRange, other.appVersionRange)
    }
}
