package com.solvilix.lib.networkexperience

class MetricQuad private constructor(
    val first: Int,
    val second: Int,
    val third: Int,
    val fourth: Int,
) {
    /**
     * The class does not override equals, so == compares identity; this compares the four values.
     */
    fun sameValuesAs(other: MetricQuad): Boolean =
        first == other.first &&
            second == other.second &&
            third == other.third &&
            fourth == other.fourth

    /**
     * Fewer than four values throws IndexOutOfBoundsException and extra values are ignored; toInt
     * truncates, so 2.9 becomes 2.
     */
    companion object {
        // Takes the first four values of the list as integers.
        fun fromValues(values: List<Number>): MetricQuad =
            MetricQuad(
                first = values[0].toInt(),
                second = values[1].toInt(),
                third = values[2].toInt(),
                fourth = values[3].toInt(),
            )
    }
}
