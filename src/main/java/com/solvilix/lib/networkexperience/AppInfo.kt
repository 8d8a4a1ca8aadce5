/*
 * Holds an app's id, version and build number as an immutable value, with validity checked through
 * FieldValidators and equality and hashing based on all three fields.
 */
package com.solvilix.lib.networkexperience

class AppInfo(
    val appId: String,
    val appVersion: String,
    val buildNumber: String
) {
    /**
     * True only when all three fields pass; the version check is used for both appVersion and
     * buildNumber, and evaluation stops at the first failing check.
     */
    fun isValid(): Boolean {
        return FieldValidators.isValidAppId(appId)
        && FieldValidators.isValidVersion(appVersion)
        && FieldValidators.isValidVersion(buildNumber)
    }

    override fun hashCode(): Int {
        var result = appId.hashCode()
        result = 31 * result + appVersion.hashCode()
        result = 31 * result + buildNumber.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppInfo) return false
        if (appId != other.appId) return false
        if (appVersion != other.appVersion) return false
        if (buildNumber != other.buildNumber) return false
        return true
    }

    override fun toString(): String {
        return "NetworkExperienceConfig(appId=$appId, appVersion=$appVersion, buildNumber=$buildNumber)"
    }

}
