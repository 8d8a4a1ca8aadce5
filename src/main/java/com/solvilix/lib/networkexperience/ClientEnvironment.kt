package com.solvilix.lib.networkexperience

// 当前客户端版本、请求目标、诊断类型、网络 cohort 等环境信息。
class ClientEnvironment private constructor(
    val appVersion: String,
    val target: ClassifiedTarget?,
    val diagnosticType: DiagnosticStep?,
    val networkCohort: IpClassification?,
) {
    companion object {
        /**
         * Values are passed through unchanged, and target, diagnosticType and networkCohort may
         * each be null.
         */
        fun create(
            appVersion: String,
            target: ClassifiedTarget?,
            diagnosticType: DiagnosticStep?,
            networkCohort: IpClassification?,
        ): ClientEnvironment {
            return ClientEnvironment(appVersion, target, diagnosticType, networkCohort)
        }
    }
}
