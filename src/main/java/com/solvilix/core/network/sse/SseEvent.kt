/*
 * Models each stream callback as a value: open, message, close and failure, one for each of
 * SseEventListener's methods.
 */
package com.solvilix.core.network.sse

import okhttp3.Response

sealed class SseEvent {
    data class Open(val response: Response) : SseEvent()

    data class Message(
        val id: String?,
        val type: String?,
        val data: String
    ) : SseEvent()

    object Closed : SseEvent()

    data class Failure(val error: Throwable, val response: Response?) : SseEvent()
}
