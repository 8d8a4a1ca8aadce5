/*
 * Builds a request event only after checking that the start metadata and the observation agree on
 * identity, host and day.
 */
package com.solvilix.lib.networkexperience

internal object ObservationEventFactory {
    fun create(
        observation: ExperienceContext,
        metadata: RequestMetadata,
    ): NetworkRequestEvent {
        require(metadata.deviceInfo.identity == observation.identity) { "event identity differs from request start" }
        require(observation.snapshot.host == observation.target.host) { "classified target does not belong to the request host" }
        // Compared with the Shanghai date of startedAtMs, so a request spanning local midnight
        // needs the start day's token.
        require(metadata.deviceInfo.deviceTokenDay == DateFormats.shanghaiDate(observation.snapshot.startedAtMs)) { "daily device token does not belong to the request start day" }
        return NetworkRequestEvent.create(observation, metadata)
    }
}
