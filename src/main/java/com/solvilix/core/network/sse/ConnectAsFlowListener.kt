/*
 * Adapts SSE callbacks onto a channel. Each callback uses trySend, so when the channel is full or
 * closed the event is dropped instead of blocking the caller.
 */
package com.solvilix.core.network.sse

import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Response

internal class ConnectAsFlowListener(
    private val producer: ProducerScope<SseEvent>
) : SseEventListener {
    /**
     * The failure event is sent before the channel is closed with an SBSseException, so collectors
     * receive the event and then see the flow end with that error.
     */
    override fun onFailure(t: Throwable?, response: Response?) {
        producer.trySend(
            SseEvent.Failure(
                t ?: SBSseException.create(null, response), response
            )
        )
        producer.close(
            SBSseException.create(t, response)
        )
    }

    override fun onOpen(response: Response) {
        producer.trySend(SseEvent.Open(response))
    }

    /**
     * A normal close ends the channel without a cause, so collection completes normally.
     */
    override fun onClosed() {
        producer.trySend(SseEvent.Closed)
        producer.close()
    }

    override fun onEvent(id: String?, type: String?, data: String) {
        producer.trySend(SseEvent.Message(id, type, data))
    }
}
