package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.velrator.goods.networkexperience.InstallationIdentity
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * Observed calls to the API host become network_request events (a slow one and a failed one), the
 * health window closes into a network_sdk_health event on background, and all of them leave in one
 * gzip batch for the ingest endpoint.
 */
@RunWith(RobolectricTestRunner::class)
class RequestEventPipelineTest {
    private lateinit var server: HttpServer
    private val batches = LinkedBlockingQueue<JsonObject>()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v3/slow") { exchange ->
            Thread.sleep(700)
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("{}".toByteArray())
            exchange.close()
        }
        server.createContext("/mobileexperience/v1/network/events:batchIngest") { exchange ->
            val batch = GZIPInputStream(exchange.requestBody).use { JsonParser.parseString(String(it.readBytes())).asJsonObject }
            batches.put(batch)
            val answer = JsonObject().apply {
                addProperty("batch_id", batch["batch_id"].asString)
                add("results", JsonArray().also { results ->
                    batch["events"].asJsonArray.forEach { event ->
                        results.add(JsonObject().apply {
                            addProperty("event_id", event.asJsonObject["event_id"].asString)
                            addProperty("status", "accepted")
                        })
                    }
                })
            }.toString().toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun slowAndFailedCallsReachIngestAsNetworkRequestEvents() {
        val app = RuntimeEnvironment.getApplication()
        val root = File(app.noBackupFilesDir, "pipeline-" + UUID.randomUUID())
        val catalog = HostRuleMatcher(listOf(RequestRouter("localhost", RequestType.API, emptyList())))
        val slowRule = """{"rule_id":"slow","rule_type":"slow_request_threshold","enabled":true,
            "scope":{"target":{"host":"localhost","route_id":"unmapped"}},"settings":{"logical_request_threshold_ms":500}}"""
        val config = RemoteConfigParser.parse(testConfig("cfg-1", "localhost", rules = slowRule).toByteArray(), catalog)
        val queue = ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration())
        val uploader = ReliableNetworkUploader.create(
            queue, "http://127.0.0.1:${server.address.port}/mobileexperience/".toHttpUrl(), OkHttpClient(), live = true,
        )
        val enqueued = CountDownLatch(3)
        val collector = NetworkRequestCollector(
            AppInfo("goods", "1.1.700", "11700"),
            InstallationIdentity(root),
            { ContextSnapshot.FACTORY.create(config, "\"cfg-1\"", 1L) },
            { payloads -> uploader.enqueue(payloads); enqueued.countDown() },
            { _, _ -> NetworkFeedbackCaptureOutcome.CAPTURED },
        )
        fun client(dns: okhttp3.Dns) = OkHttpClient.Builder().dns(dns).eventListenerFactory(
            NetworkRequestObservationFactory.create(
                catalog, NetworkStateTracker(), ResolverSource.SYSTEM_DNS, collector,
                RequestIdentityProvider(RequestIdentityStore(root, "goods")) { null },
            ),
        ).build()
        val url = "http://localhost:${server.address.port}/v3/slow"

        client(okhttp3.Dns.SYSTEM).newCall(Request.Builder().url(url).build()).execute().close()
        try {
            client(object : okhttp3.Dns {
                override fun lookup(hostname: String) = throw UnknownHostException("no such host")
            }).newCall(Request.Builder().url(url).build()).execute()
        } catch (_: IOException) {
        }
        collector.flush(NetworkHealthCloseReason.BACKGROUND)
        assertTrue(enqueued.await(10, TimeUnit.SECONDS))

        val done = LinkedBlockingQueue<ReliableNetworkUploadResult>()
        uploader.upload { done.put(it) }
        assertTrue(done.poll(10, TimeUnit.SECONDS) is ReliableNetworkUploadResult.Acknowledged)
        val events = batches.poll(1, TimeUnit.SECONDS)!!["events"].asJsonArray.map { it.asJsonObject }
        val requests = events.filter { it["event_type"].asString == "network_request" }
        assertEquals(listOf("priority_slow", "priority_error"), requests.map { it["sampling"].asJsonObject["reason"].asString })
        assertEquals("dns_failure", requests[1]["result"].asJsonObject["error_category"].asString)
        val health = events.single { it["event_type"].asString == "network_sdk_health" }
        assertEquals("background", health["close_reason"].asString)
        assertEquals(0, File(root, "reliable-event-queue").walk().count { it.name.endsWith(".event") })
    }
}
