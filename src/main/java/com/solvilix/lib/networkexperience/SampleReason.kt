/*
 * Six sampling reasons: baseline, priority for an error, timeout or slow request, feedback
 * promotion and diagnostic.
 */
package com.solvilix.lib.networkexperience

enum class SampleReason(val wireValue: String) {
    BASELINE("baseline"),
    PRIORITY_ERROR("priority_error"),
    PRIORITY_TIMEOUT("priority_timeout"),
    PRIORITY_SLOW("priority_slow"),
    FEEDBACK_PROMOTION("feedback_promotion"),
    DIAGNOSTIC("diagnostic")
}
