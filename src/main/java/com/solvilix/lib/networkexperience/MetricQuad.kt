/*
 * Holds four integers, per-minute and burst counts and bytes. Instances are built from a number
 * list by fromValues and compared field by field with sameValuesAs.
 */
package com.solvilix.lib.networkexperience

class MetricQuad private constructor(
    val perMinuteCount: Int,
    val perMinuteBytes: Int,
    val burstCount: Int,
    val burstBytes: Int,
) {
    fun sameValuesAs(other: MetricQuad): Boolean =
        perMinuteCount == other.perMinuteCount &&
            perMinuteBytes == other.perMinuteBytes &&
            burstCount == other.burstCount &&
            burstBytes == other.burstBytes

    /**
     * A list shorter than four throws IndexOutOfBoundsException, and extra values are ignored.
     * toInt truncates, so 2.9 becomes 2.
     */
    companion object {
        // Takes the first four values of the list as integers.
        fun fromValues(values: List<Number>): MetricQuad =
            MetricQuad(
                perMinuteCount = values[0].toInt(),
                perMinuteBytes = values[1].toInt(),
                burstCount = values[2].toInt(),
                burstBytes = values[3].toInt(),
            )
    }
}
