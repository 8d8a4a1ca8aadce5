/*
 * Wraps an OkHttp event source and ignores any cancel call made after the cancelled flag is
 * already set.
 */
package com.solvilix.core.network.sse

import okhttp3.sse.EventSource

class EventSourceHandle(private val eventSource: EventSource) {

    @Volatile
    private var cancelled = false

    fun cancel() {
        if (cancelled) {
            return
        }
        cancelled = true
        eventSource.cancel()
    }
}
