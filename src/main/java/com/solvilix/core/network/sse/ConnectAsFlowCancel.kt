/*
 * Runs when the flow's channel closes. It removes the connection from the client's active sources,
 * then cancels it.
 */
package com.solvilix.core.network.sse

internal class ConnectAsFlowCancel(
    private val sseClient: SseClient,
    private val connection: EventSourceHandle,
) : () -> Unit {
    override fun invoke() {
        sseClient.activeSources.remove(connection)
        connection.cancel()
    }
}
