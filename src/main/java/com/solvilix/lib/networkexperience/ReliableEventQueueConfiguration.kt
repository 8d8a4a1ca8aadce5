/*
 * Event queue limits; each default is the top of its allowed range, and construction throws
 * IllegalArgumentException for any value outside it.
 */
package com.solvilix.lib.networkexperience

data class ReliableEventQueueConfiguration(
    val maxBytes: Long = 2L * 1024L * 1024L,
    val eventTtlSeconds: Long = 24L * 60L * 60L,
    val totalDiskMaxBytes: Long = 3L * 1024L * 1024L,
) {
    init {
        require(maxBytes in 65_536L..2_097_152L)
        require(eventTtlSeconds in 300L..86_400L)
        require(totalDiskMaxBytes in 128L * 1024L..3L * 1024L * 1024L)
    }

    companion object
}
