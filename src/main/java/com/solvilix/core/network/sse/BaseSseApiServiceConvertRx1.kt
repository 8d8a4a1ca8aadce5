/*
 * Invoked like a function; it yields false only for the "[DONE]" end-of-stream message.
 */
package com.solvilix.core.network.sse

internal object BaseSseApiServiceConvertRx1 {
    operator fun invoke(event: SseEvent.Message): Boolean {
        return event.data != "[DONE]"
    }
}
