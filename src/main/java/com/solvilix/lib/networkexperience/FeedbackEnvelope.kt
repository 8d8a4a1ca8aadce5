/*
 * Captures every field of a diagnostic event except its id, so one envelope can later produce
 * events with fresh ids. The factory builds a throwaway event first, so if
 * NetworkDiagnosticEvent.create throws for these arguments, the exception surfaces at envelope
 * creation rather than in buildEvent.
 */
package com.solvilix.lib.networkexperience

public class FeedbackEnvelope private constructor(
    private val timestamp: Long,
    private val app: AppInfo,
    public val device: DeviceInfo2,
    private val configVersion: String,
    private val feedbackContextId: String,
) {
    /**
     * Passes the stored fields through unchanged; only eventId differs between calls.
     */
    public fun buildEvent(eventId: String): NetworkDiagnosticEvent {
        return NetworkDiagnosticEvent.create(
            eventId = eventId,
            clientOccurredAt = timestamp,
            app = app,
            device = device,
            configVersion = configVersion,
            feedbackContextId = feedbackContextId,
        )
    }

    public companion object {
        public val FACTORY: Factory = Factory()
    }

    public class Factory {
        public fun create(timestamp: Long, app: AppInfo, device: DeviceInfo2, configVersion: String, feedbackContextId: String): FeedbackEnvelope {
            // Validates the arguments by building a throwaway event with a placeholder id.
            NetworkDiagnosticEvent.create(
                eventId = "00000000-0000-4000-8000-000000000000",
                clientOccurredAt = timestamp,
                app = app,
                device = device,
                configVersion = configVersion,
                feedbackContextId = feedbackContextId,
            )
            // Reached only if the check event was built without throwing; that event is then
            // discarded.
            return FeedbackEnvelope(timestamp, app, device, configVersion, feedbackContextId)
        }
    }
}
