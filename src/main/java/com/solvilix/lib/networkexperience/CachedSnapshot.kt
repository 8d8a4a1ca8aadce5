package com.solvilix.lib.networkexperience

/**
 * A staging config response kept for reuse: the wall and monotonic times it was stored at, the
 * network epoch and config version it belongs to, and when it was last reused.
 */
internal class CachedSnapshot(
    val wallStart: Long,
    val monotonicStart: Long,
    val networkEpoch: Long,
    val configVersion: String,
) {
    var wallLastSeen: Long = wallStart
    var monotonicLastSeen: Long = monotonicStart
}
