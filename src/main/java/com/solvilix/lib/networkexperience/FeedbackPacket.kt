/*
 * Builds the immutable upload record that ties one diagnostic event to one part of a batched
 * upload. create copies the event id, time, app, device, config version and feedback context id
 * from the NetworkDiagnosticEvent. It takes the window bounds from the caller and the index,
 * count, request ids and tallies from the UploadBatchPart. The constructor is private, so create
 * is the only entry point.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

/**
 * The requestIds parameter is not stored as given; the property below keeps its own read-only
 * copy, so later changes to the caller's list do not show here.
 */
class FeedbackPacket private constructor(
    val schemaVersion: String,
    val eventType: String,
    val eventId: String,
    val clientOccurredAt: String,
    val app: ConfigRequest,
    val device: DeviceInfo2,
    val configVersion: String,
    val feedbackContextId: String,
    val frozenAt: String,
    val windowStartedAt: String,
    val windowEndedAt: String,
    val partIndex: Int,
    val partCount: Int,
    requestIds: List<String>,
    val capturedCount: Int,
    val promotedCount: Int,
    val evictedCount: Int,
) {
    // Defensive, read-only copy of the caller's list
    val requestIds: List<String> = Collections.unmodifiableList(ArrayList(requestIds))

    companion object {
        // windowEndedAt always equals frozenAt. The part fields come from the UploadBatchPart. The
        // version and event type are fixed strings.
        fun create(
            context: NetworkDiagnosticEvent,
            frozenAt: String,
            windowStartedAt: String,
            part: UploadBatchPart,
        ): FeedbackPacket = FeedbackPacket(
            schemaVersion = "1.0.0",
            eventType = "network_feedback_binding",
            eventId = context.eventId,
            clientOccurredAt = context.occurredAt,
            app = context.app,
            device = context.device,
            configVersion = context.configVersion,
            feedbackContextId = context.feedbackContextId,
            frozenAt = frozenAt,
            windowStartedAt = windowStartedAt,
            windowEndedAt = frozenAt,
            partIndex = part.partIndex,
            partCount = part.partCount,
            requestIds = part.requestIds,
            capturedCount = part.capturedCount,
            promotedCount = part.promotedCount,
            evictedCount = part.evictedCount,
        )
    }
}
