/*
 * Connects the SSE request so that its events feed the producer channel, then suspends until the
 * channel closes. At that point the connection is removed and cancelled.
 */
package com.solvilix.core.network.sse

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun SseClient.connectAsFlow(
    request: SseRequest,
    producer: ProducerScope<SseEvent>
) {
    val connection = connect(request, ConnectAsFlowListener(producer))
    producer.awaitClose(ConnectAsFlowCancel(this, connection))
}
