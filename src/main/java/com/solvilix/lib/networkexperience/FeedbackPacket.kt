package com.solvilix.lib.networkexperience

import java.util.Collections

class FeedbackPacket private constructor(
    val schemaVersion: String,
    val bindingType: String,
    val contextSourceId: String,
    val contextLabel: String,
    val networkProfile: ConfigRequest,
    val routingPolicy: DeviceInfo2,
    val contextGroup: String,
    val contextName: String,
    val frozenAt: String,
    val windowStartedAt: String,
    val sealedAt: String,
    val cursorStart: Int,
    val cursorEnd: Int,
    partIds: List<String>,
    val retryBudget: Int,
    val maxBatch: Int,
    val sampleCount: Int,
) {
    // Defensive, read-only copy of the caller's list
    val partIds: List<String> = Collections.unmodifiableList(ArrayList(partIds))

    companion object {
        // sealedAt always equals frozenAt. The part fields map by position: cursorStart is
        // partIndex, cursorEnd is partCount, and retryBudget, maxBatch and sampleCount are
        // captured, promoted and evicted counts. The version and binding type are fixed strings.
        fun create(
            context: NetworkDiagnosticEvent,
            frozenAt: String,
            windowStartedAt: String,
            part: UploadBatchPart,
        ): FeedbackPacket = FeedbackPacket(
            schemaVersion = "1.0.0",
            bindingType = "network_feedback_binding",
            contextSourceId = context.eventId,
            contextLabel = context.occurredAt,
            networkProfile = context.app,
            routingPolicy = context.device,
            contextGroup = context.configVersion,
            contextName = context.feedbackContextId,
            frozenAt = frozenAt,
            windowStartedAt = windowStartedAt,
            sealedAt = frozenAt,
            cursorStart = part.partIndex,
            cursorEnd = part.partCount,
            partIds = part.requestIds,
            retryBudget = part.capturedCount,
            maxBatch = part.promotedCount,
            sampleCount = part.evictedCount,
        )
    }
}
