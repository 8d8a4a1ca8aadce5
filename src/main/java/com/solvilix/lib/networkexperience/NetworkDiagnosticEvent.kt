package com.solvilix.lib.networkexperience

/**
 * Instances come only from create, which checks every field first.
 */
class NetworkDiagnosticEvent private constructor(val eventId: String, val occurredAt: String, val app: ConfigRequest, val device: DeviceInfo2, val configVersion: String, val feedbackContextId: String) {

    companion object {
        fun create(eventId: String, clientOccurredAt: Long, app: AppInfo, device: DeviceInfo2, configVersion: String, feedbackContextId: String): NetworkDiagnosticEvent {
            require(RequestIdValidator.isValidEventId(eventId)) { "eventId does not satisfy Contract v1" }
            require(app.isContractSatisfied()) { "app context does not satisfy Contract v1" }
            require(RequestIdValidator.isWellFormedUtf16(app.appVersion) && RequestIdValidator.isWellFormedUtf16(app.buildNumber)) {
                "app version facts contain malformed UTF-16"
            }
            require(RequestIdValidator.isValidText(configVersion)) { "configVersion does not satisfy Contract v1" }
            require(RequestIdValidator.isValidText(feedbackContextId)) { "feedbackContextId does not satisfy Contract v1" }
            // A null result means clientOccurredAt is outside the supported range, so it is
            // rejected here.
            val occurredAt = requireNotNull(ClientTime.formatOccurredAt(clientOccurredAt)) {
                "clientOccurredAt is outside the supported Contract v1 range"
            }
            // The token must match the day of clientOccurredAt, so an event cannot carry another
            // day's token.
            require(device.dailyDeviceToken == ClientTime.dailyTokenOn(clientOccurredAt)) {
                "daily device token does not belong to the event day"
            }
            return NetworkDiagnosticEvent(
                eventId = eventId,
                occurredAt = occurredAt,
                app = ConfigRequest.FACTORY.create(app),
                device = device,
                configVersion = configVersion,
                feedbackContextId = feedbackContextId,
            )
        }
    }
}
