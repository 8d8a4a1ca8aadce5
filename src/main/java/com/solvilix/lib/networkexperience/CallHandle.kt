/*
 * Wraps an OkHttp Call as a DecisionMarker with an atomic cancellation flag, and keeps the call
 * out of toString.
 */
package com.solvilix.lib.networkexperience

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call

class CallHandle(private val call: Call) : DecisionMarker {
    private val cancelled = AtomicBoolean(false)

    override fun toString(): String = "NetworkConfigCall(<redacted>)"
}
