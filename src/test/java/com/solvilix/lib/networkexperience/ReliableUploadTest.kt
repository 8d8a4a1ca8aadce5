package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/**
 * Queued events leave as one gzip batch for the ingest endpoint; an acknowledged batch is deleted
 * from disk, a 503 keeps it for the next attempt. (The JVM cannot fsync a directory, so the queue
 * is the one whose file operations skip that step.)
 */
@RunWith(RobolectricTestRunner::class)
class ReliableUploadTest {
    private lateinit var server: HttpServer
    private val received = CopyOnWriteArrayList<JsonObject>()
    @Volatile private var status = 200

    @Before
    fun startReceiver() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/mobileexperience/v1/network/events:batchIngest") { exchange ->
            val batch = GZIPInputStream(exchange.requestBody).use { JsonParser.parseString(String(it.readBytes())).asJsonObject }
            received += batch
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
            exchange.sendResponseHeaders(status, if (status == 200) answer.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(answer)
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopReceiver() = server.stop(0)

    private fun event() = """{"event_id":"${UUID.randomUUID()}","event_type":"network_request"}""".toByteArray()

    private fun upload(uploader: ReliableNetworkUploader): ReliableNetworkUploadResult {
        val results = LinkedBlockingQueue<ReliableNetworkUploadResult>()
        uploader.upload { results.put(it) }
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun queuedEventsReachIngestAndAcknowledgedOnesLeaveTheDisk() {
        val root = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "upload-" + UUID.randomUUID())
        val queue = ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration())
        val base = "http://127.0.0.1:${server.address.port}/mobileexperience/".toHttpUrl()
        val uploader = ReliableNetworkUploader.create(queue, base, OkHttpClient(), live = true)
        uploader.enqueue(listOf(event(), event()))
        val queueDir = File(root, "reliable-event-queue")
        assertEquals(2, queueDir.walk().count { it.name.endsWith(".event") })

        status = 503
        val retained = upload(uploader).toString()
        assertTrue(retained, retained.contains("SERVICE_UNAVAILABLE"))
        assertEquals(2, queueDir.walk().count { it.name.endsWith(".event") })

        status = 200
        val result = upload(uploader)
        assertTrue(result.toString(), result is ReliableNetworkUploadResult.Acknowledged)
        val last = received.last()
        assertEquals("1.0.0", last["schema_version"].asString)
        assertEquals(2, last["events"].asJsonArray.size())
        assertEquals(0, queueDir.walk().count { it.name.endsWith(".event") })
        assertEquals(ReliableNetworkUploadResult.Empty, upload(uploader))
    }
}
