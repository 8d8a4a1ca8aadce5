/*
 * Builds a validated diagnostic event through create, which checks the event id, app context,
 * version facts, config version and feedback context id, turns the client millisecond timestamp
 * into an ISO string, and requires the device token's day to match that timestamp's day before
 * calling the private constructor. Each failed check throws IllegalArgumentException from require
 * or requireNotNull.
 */
package com.solvilix.lib.networkexperience

class NetworkDiagnosticEvent private constructor(val eventId: String, val occurredAt: String, val app: ConfigRequest, val device: DeviceInfo2, val configVersion: String, val feedbackContextId: String) {

    companion object {
        fun create(eventId: String, clientOccurredAt: Long, app: AppInfo, device: DeviceInfo2, configVersion: String, feedbackContextId: String): NetworkDiagnosticEvent {
            require(RequestIdValidator.isUuid(eventId)) { "eventId does not satisfy Contract v1" }
            require(app.isValid()) { "app context does not satisfy Contract v1" }
            require(RequestIdValidator.isWellFormed(app.appVersion) && RequestIdValidator.isWellFormed(app.buildNumber)) {
                "app version facts contain malformed UTF-16"
            }
            require(RequestIdValidator.isValidToken(configVersion)) { "configVersion does not satisfy Contract v1" }
            require(RequestIdValidator.isValidToken(feedbackContextId)) { "feedbackContextId does not satisfy Contract v1" }
            // runCatching turns any TimestampCodec failure into null, so requireNotNull reports it
            // as an out-of-range timestamp.
            val occurredAt = requireNotNull(runCatching { TimestampCodec.toIsoString(clientOccurredAt) }.getOrNull()) {
                "clientOccurredAt is outside the supported Contract v1 range"
            }
            // The token's day must be the (Shanghai) day of clientOccurredAt, so an event cannot
            // carry another day's token.
            require(device.deviceTokenDay == TimestampCodec.toDateString(clientOccurredAt)) {
                "daily device token does not belong to the event day"
            }
            return NetworkDiagnosticEvent(
                eventId = eventId,
                occurredAt = occurredAt,
                app = ConfigRequest.fromConfig(app),
                device = device,
                configVersion = configVersion,
                feedbackContextId = feedbackContextId,
            )
        }
    }
}
