package com.solvilix.core.network.sse

/**
 * Tag on the OkHttp requests of SSE streams; SmartRoutingInterceptor lets tagged requests through
 * untouched.
 */
object SseRequestTag
