package com.solvilix.lib.networkexperience

/**
 * Result of one run: either skipped with no data, or completed with its CommitResult; both are
 * built only through their companion factories.
 */
sealed class NetworkExperienceOutcome {
    class SkippedOutcome private constructor() : NetworkExperienceOutcome() {
        companion object {
            fun create(): SkippedOutcome = SkippedOutcome()
        }
    }

    class CompletedOutcome private constructor(val result: CommitResult) : NetworkExperienceOutcome() {
        companion object {
            fun ofResult(result: CommitResult): CompletedOutcome = CompletedOutcome(result)
        }
    }
}
