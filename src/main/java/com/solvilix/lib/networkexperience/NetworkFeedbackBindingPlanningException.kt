package com.solvilix.lib.networkexperience

/** Why a frozen feedback buffer could not be planned into binding events. */
sealed class NetworkFeedbackBindingPlanningException(message: String) : IllegalStateException(message) {
    /** One part would exceed the per-event byte limit even with a single request id. */
    class EventTooLarge private constructor() : NetworkFeedbackBindingPlanningException("feedback binding event is too large") {
        companion object { fun create() = EventTooLarge() }
    }

    /** The event id provider gave an id that is not a canonical UUID. */
    class InvalidEventId private constructor() : NetworkFeedbackBindingPlanningException("feedback binding event id is invalid") {
        companion object { fun create() = InvalidEventId() }
    }

    /** Two parts were given the same event id. */
    class DuplicateEventId private constructor() : NetworkFeedbackBindingPlanningException("feedback binding event ids repeat") {
        companion object { fun create() = DuplicateEventId() }
    }
}
