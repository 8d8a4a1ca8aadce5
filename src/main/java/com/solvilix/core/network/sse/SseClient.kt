/*
 * Opens server-sent event streams over a copy of the given OkHttp client that has no read timeout,
 * and forwards each stream callback to an SseEventListener. Every connect wraps the new source in
 * an EventSourceHandle and records it in activeSources. cancelAll drains that set and cancels each
 * handle. A client built through create also registers with AccountEventRegistry, so a logout
 * cancels all of its streams.
 */
package com.solvilix.core.network.sse

import account.AccountEventRegistry
import account.AccountListener
import android.content.Context
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

class SseClient private constructor(
    client: OkHttpClient,
    registerAccountListener: Boolean
) {

    companion object {

        @JvmStatic
        fun create(baseHttpClient: OkHttpClient): SseClient {
            return SseClient(baseHttpClient, true)
        }
    }

    /**
     * Handles are added on connect, and nothing in this class removes one when its stream closes
     * or fails; only cancelAll empties the set.
     */
    internal val activeSources: MutableSet<EventSourceHandle> =
        Collections.synchronizedSet(mutableSetOf<EventSourceHandle>())

    private val httpClient: OkHttpClient

    init {
        // A read timeout of 0 keeps the event stream open without limit.
        httpClient = client.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(15_000, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * This is declared after the init block that assigns httpClient because Kotlin runs
     * initializers in declaration order, so the factory sees the configured client.
     */
    private val eventSourceFactory = EventSources.createFactory(httpClient)

    init {
        if (registerAccountListener) {
            // Each client built by create registers its own logout listener, which cancels that
            // client's streams.
            AccountEventRegistry.register(object : AccountListener {
                override fun onLogout(context: Context?, processName: String?) {
                    cancelAll()
                }
            })
        }
    }

    fun cancelAll() {
        // The copy and clear happen under the set's lock, and cancelling runs outside it. A handle
        // added by a concurrent connect is either taken in this batch or left for the next call.
        val sources = synchronized(activeSources) {
            activeSources.toList().also { activeSources.clear() }
        }
        sources.forEach {
            it.cancel()
        }
    }

    fun connect(
        request: SseRequest,
        listener: SseEventListener
    ): EventSourceHandle {
        val okRequest = createRequest(request)
        val okListener = createListener(listener)

        // The factory starts connecting as it creates the source, and results arrive through
        // okListener.
        val source = eventSourceFactory.newEventSource(okRequest, okListener)
        val handle = EventSourceHandle(source)

        activeSources.add(handle)
        return handle
    }

    /**
     * Each OkHttp callback drops its EventSource argument and passes the rest on unchanged,
     * including a possibly null throwable on failure.
     */
    private fun createListener(outListener: SseEventListener): EventSourceListener {

        return object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                outListener.onOpen(response)
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                outListener.onEvent(id, type, data)
            }

            override fun onClosed(eventSource: EventSource) {
                outListener.onClosed()
            }

            override fun onFailure(
                eventSource: EventSource,
                throwable: Throwable?,
                response: Response?
            ) {
                outListener.onFailure(throwable, response)
            }
        }
    }

    private fun createRequest(request: SseRequest): Request {
        // Only the URL is taken from SseRequest; the builder's default method is GET. The tag lets
        // SmartRoutingInterceptor pass the stream through.
        return Request.Builder().apply {
            url(request.url)
            tag(SseRequestTag::class.java, SseRequestTag)
        }.build()
    }
}
