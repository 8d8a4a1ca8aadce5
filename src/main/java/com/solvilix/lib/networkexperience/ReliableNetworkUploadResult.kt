/*
 * Represents an upload outcome as exactly one of four cases: two singletons and two classes
 * carrying data. Acknowledged and Retained can only be built through their internal create
 * factories, and their fields are private, so toString is the only view of their values.
 */
package com.solvilix.lib.networkexperience

sealed class ReliableNetworkUploadResult {
    /**
     * The override gives the singleton a readable name in place of the default class-and-hash
     * form.
     */
    object Empty : ReliableNetworkUploadResult() {
        override fun toString(): String = "ReliableNetworkUploadResult.Empty"
    }

    object Busy : ReliableNetworkUploadResult() {
        override fun toString(): String = "ReliableNetworkUploadResult.Busy"
    }

    class Acknowledged private constructor(
        private val eventCount: Int,
        private val rejectedCount: Int
    ) : ReliableNetworkUploadResult() {
        /**
         * The counts are private, so this string is the only place they appear outside the class.
         */
        override fun toString(): String =
            "ReliableNetworkUploadResult.Acknowledged(eventCount=$eventCount, rejectedCount=$rejectedCount)"

        internal companion object {
            fun create(eventCount: Int, rejectedCount: Int): Acknowledged = Acknowledged(eventCount, rejectedCount)
        }
    }

    class Retained private constructor(
        private val reason: ReliableNetworkUploadRetentionReason,
        private val retryAfterSeconds: Int?
    ) : ReliableNetworkUploadResult() {
        /**
         * retryAfterSeconds prints as null when no delay was given.
         */
        override fun toString(): String =
            "ReliableNetworkUploadResult.Retained(reason=$reason, retryAfterSeconds=$retryAfterSeconds)"

        internal companion object {
            fun create(reason: ReliableNetworkUploadRetentionReason, retryAfterSeconds: Int?): Retained =
                Retained(reason, retryAfterSeconds)
        }
    }
}
