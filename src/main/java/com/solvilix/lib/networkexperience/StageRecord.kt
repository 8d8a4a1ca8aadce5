/*
 * Holds one stage outcome and its duration. init allows a duration only for PERFORMED, where it is
 * required and must be 0 to 600000 ms, ten minutes. Equality and hashing use both fields.
 */
package com.solvilix.lib.networkexperience

class StageRecord(val state: StageState, val durationMs: Int? = null) {

    init {
        if (state == StageState.PERFORMED) {
            requireNotNull(durationMs) { "performed stage requires durationMs" }
            require(durationMs in 0..600_000) { "durationMs is outside Contract v1 bounds" }
        } else {
            require(durationMs == null) { "only performed stage can include durationMs" }
        }
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is StageRecord -> false
        else -> state == other.state && durationMs == other.durationMs
    }

    /**
     * A null duration contributes 0, consistent with equals.
     */
    override fun hashCode(): Int = 31 * state.hashCode() + (durationMs?.hashCode() ?: 0)

    override fun toString(): String = "StageTiming(state=$state, durationMs=$durationMs)"
}
