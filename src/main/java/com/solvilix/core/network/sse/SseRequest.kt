package com.solvilix.core.network.sse

/**
 * What SseClient opens a stream for: a GET of [url].
 */
data class SseRequest(val url: String)
