/*
 * NetworkFeedbackController.capture returns CAPTURED when the buffer accepted the event, otherwise
 * DROPPED.
 */
package com.solvilix.lib.networkexperience

enum class NetworkFeedbackCaptureOutcome {
    CAPTURED, DROPPED
}
