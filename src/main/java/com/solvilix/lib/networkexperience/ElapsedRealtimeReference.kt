/*
 * Supplies milliseconds since boot, including deep sleep, as a clock.
 */
package com.solvilix.lib.networkexperience

import android.os.SystemClock

internal object ElapsedRealtimeReference : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
