package com.solvilix.lib.networkexperience

class UploadSettings private constructor(
    val windowSeconds: Int,
    private val maxEvents: Int,
    val maxBytes: Int,
    private val snapshotTtlSeconds: Int,
) {
    companion object {
        /**
         * Needs at least four values, in order: windowSeconds, maxEvents, maxBytes,
         * snapshotTtlSeconds. Fewer values throw and extra values are ignored.
         */
        fun create(values: List<Int>): UploadSettings {
            return UploadSettings(values[0], values[1], values[2], values[3])
        }
    }
}
