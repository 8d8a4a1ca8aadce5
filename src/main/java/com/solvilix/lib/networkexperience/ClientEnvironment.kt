package com.solvilix.lib.networkexperience

// 当前客户端版本、设备、session、network class 等环境信息。
class ClientEnvironment private constructor(
    val appVersion: String,
    val device: ClassifiedTarget?,
    val session: DiagnosticStep?,
    val network: IpClassification?,
) {
    companion object {
        /**
         * Values are passed through unchanged, and device, session and network may each be null.
         */
        fun create(
            appVersion: String,
            device: ClassifiedTarget?,
            session: DiagnosticStep?,
            network: IpClassification?,
        ): ClientEnvironment {
            return ClientEnvironment(appVersion, device, session, network)
        }
    }
}
