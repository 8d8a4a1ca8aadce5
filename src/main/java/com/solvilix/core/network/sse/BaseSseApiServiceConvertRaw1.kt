/*
 * Returns true for every message except one whose data equals "[DONE]", the end marker.
 */
package com.solvilix.core.network.sse

internal suspend fun baseSseApiServiceConvertRaw1(event: SseEvent.Message): Boolean {
    return event.data != "[DONE]"
}
