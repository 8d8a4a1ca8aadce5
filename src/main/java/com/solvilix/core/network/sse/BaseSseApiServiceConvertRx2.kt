/*
 * Deserializes each SSE message's data with the shared Gson into the given class. Malformed JSON
 * makes Gson throw.
 */
package com.solvilix.core.network.sse

import com.solvilix.base.http.Model

internal class BaseSseApiServiceConvertRx2(
    private val clazz: Class<Any>
) {
    operator fun invoke(event: SseEvent.Message): Any? {
        return Model.gson().fromJson(event.data, clazz)
    }
}
