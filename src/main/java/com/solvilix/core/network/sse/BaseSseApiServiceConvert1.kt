/*
 * Returns false only when the message data is exactly "[DONE]", which marks the end of the stream.
 */
package com.solvilix.core.network.sse

internal suspend fun baseSseApiServiceConvert1(event: SseEvent.Message): Boolean {
    return event.data != "[DONE]"
}
