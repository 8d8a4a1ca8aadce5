package com.solvilix.lib.networkexperience

class UploadSettings private constructor(
    val maxEvents: Int,
    private val maxBatchBytes: Int,
    val retryLimit: Int,
    private val timeoutMillis: Int,
) {
    companion object {
        /**
         * Needs at least four values, in order: maxEvents, maxBatchBytes, retryLimit,
         * timeoutMillis. Fewer values throw and extra values are ignored.
         */
        fun create(values: List<Int>): UploadSettings {
            return UploadSettings(values[0], values[1], values[2], values[3])
        }
    }
}
