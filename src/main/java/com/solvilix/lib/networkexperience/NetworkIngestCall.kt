/*
 * Wraps an OkHttp Call as a NetworkIngestHandle; toString prints fixed text instead of the call.
 */
package com.solvilix.lib.networkexperience

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call

internal class NetworkIngestCall(private val call: Call) : NetworkIngestHandle {
    private val executed = AtomicBoolean(false)

    override fun toString(): String = "NetworkIngestCall(<redacted>)"
}
