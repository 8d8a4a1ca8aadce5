package com.solvilix.lib.networkexperience

/**
 * Holds a major, minor and patch triple built from the first three list elements.
 */
internal class SemanticVersion private constructor(
    private val major: Int,
    private val minor: Int,
    private val patch: Int,
) {
    companion object Factory {
        /**
         * Each element is cast to Number and truncated to Int; with fewer than three elements this
         * throws IndexOutOfBoundsException, and a null or non-Number element fails the cast.
         */
        fun parse(values: List<Any?>): SemanticVersion = SemanticVersion(
            (values[0] as Number).toInt(),
            (values[1] as Number).toInt(),
            (values[2] as Number).toInt(),
        )
    }
}
