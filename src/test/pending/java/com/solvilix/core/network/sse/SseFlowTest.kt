package com.solvilix.core.network.sse

import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ApiServer

@RunWith(RobolectricTestRunner::class)
class SseFlowTest {

    class Item(val index: Int, val text: String)

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = ApiServer.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun eventsStreamUntilDone() = runBlocking {
        val client = SseClient.create(OkHttpClient())
        val request = SseRequest(server.baseUrl + "api/v3/events/stream?count=2")
        @Suppress("UNCHECKED_CAST")
        val parse = BaseSseApiServiceConvertRx2(Item::class.java as Class<Any>)

        val items = callbackFlow<SseEvent> { client.connectAsFlow(request, this) }
            .filterIsInstance<SseEvent.Message>()
            .takeWhile { baseSseApiServiceConvert1(it) }
            .map { parse(it) as Item }
            .toList()

        assertEquals(listOf("event 0", "event 1"), items.map { it.text })
        assertEquals(0, client.activeSources.size)
    }
}
