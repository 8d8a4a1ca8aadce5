package com.solvilix.lib.networkexperience

import java.io.IOException

/** Why a feedback batch was not written to the reliable queue. */
sealed class NetworkFeedbackReliableBatchCommitException(message: String) : IOException(message) {
    /** A promoted request payload is empty or larger than one event may be. */
    class InvalidPromotionPayload : NetworkFeedbackReliableBatchCommitException("promoted request payload is invalid")

    /** The planned parts do not match the frozen buffer, or a stored batch does not parse back. */
    class InvalidBindingPlan : NetworkFeedbackReliableBatchCommitException("feedback binding plan is invalid")
}
