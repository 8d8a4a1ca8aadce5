package com.solvilix.lib.networkexperience

/** Source of request identity snapshots. */
fun interface IdentitySnapshotSource {
    /** Returns the current identity snapshot, or null when none is available. */
    fun snapshot(): RequestIdentitySnapshot?
}
