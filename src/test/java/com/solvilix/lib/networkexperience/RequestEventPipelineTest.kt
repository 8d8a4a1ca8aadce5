package com.solvilix.lib.networkexperience

import android.os.SystemClock
import com.solvilix.base.http.NetworkInitializer
import com.solvilix.base.http.SBClient
import com.sun.net.httpserver.HttpServer
import com.velrator.goods.networkexperience.InstallationIdentity
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * End to end under the stand-in service's remote config: the app's API calls (SBClient's own
 * client, observed) become network_request events (a slow one and a DNS-failed one), the health
 * window closes into a network_sdk_health event on background, the events wait in the durable
 * queue across a restart, and leave in one gzip batch for the stand-in's ingest, which takes them;
 * the acknowledged events are deleted from disk.
 */
@RunWith(RobolectricTestRunner::class)
class RequestEventPipelineTest {
    private val server = ApiServer.start()
    // a second API server of the same host that answers slowly
    private val slowHost = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/v3/slow") { exchange ->
            Thread.sleep(700)
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("{}".toByteArray())
            exchange.close()
        }
        start()
    }

    @After
    fun stop() {
        server.stop()
        slowHost.stop(0)
    }

    @Test
    fun observedCallsReachIngestUnderRemoteConfig() {
        val app = RuntimeEnvironment.getApplication()
        // the API host by name (the catalog takes host names, not addresses)
        SBClient.BASE_API_V3_URL = "http://localhost:${server.port}/"
        NetworkInitializer(NetworkInitializer.createDefaultNetworkConfig(), app.packageName).init(app)
        val root = File(app.noBackupFilesDir, "pipeline-" + UUID.randomUUID())
        val serviceRoot = "${SBClient.BASE_API_V3_URL}mobileexperience/".toHttpUrl()
        val apiClient = SBClient.getInstanceV3(app).httpClient
        val catalog = HostRuleMatcher(listOf(RequestRouter(serviceRoot.host, RequestType.API, emptyList())))
        val tracker = NetworkStateTracker()

        // remote config from the stand-in (its slow-request rule: 500 ms on the API host)
        val config = NetworkConfigCoordinator.create(
            ConfigFetcher.create(serviceRoot, apiClient, "1.1.700"), catalog, tracker, System::currentTimeMillis,
            NetworkConfigPersistentCache.create(root, catalog, System::currentTimeMillis) { }, SystemClock::elapsedRealtime,
        )
        val updates = LinkedBlockingQueue<ConfigUpdate>()
        config.requestConfig(object : NetworkDiagnosticListener {
            override fun onEvent(update: ConfigUpdate) = updates.put(update)
        })
        assertTrue(updates.poll(10, TimeUnit.SECONDS) is ConfigUpdate.Enabled)

        val uploader = ReliableNetworkUploader.create(
            ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration()), serviceRoot, apiClient, live = true,
        )
        val enqueued = CountDownLatch(3)
        val collector = NetworkRequestCollector(
            AppInfo("goods", "1.1.700", "11700"),
            InstallationIdentity(root),
            config::currentSnapshot,
            { payloads -> uploader.enqueue(payloads); enqueued.countDown() },
            { _, _ -> NetworkFeedbackCaptureOutcome.CAPTURED },
        )
        val observation = NetworkRequestObservationFactory.create(
            catalog, tracker, ResolverSource.SYSTEM_DNS, collector,
            RequestIdentityProvider(RequestIdentityStore(root, "goods")) { null },
        )
        val observed = apiClient.newBuilder().eventListenerFactory(observation).build()

        observed.newCall(Request.Builder().url("http://localhost:${slowHost.address.port}/api/v3/slow").build()).execute().close()
        try {
            observed.newBuilder().dns(object : okhttp3.Dns {
                override fun lookup(hostname: String) = throw UnknownHostException("no such host")
            }).build()
                .newCall(Request.Builder().url("${SBClient.BASE_API_V3_URL}api/v3/users/me").build()).execute()
        } catch (_: IOException) {
        }
        collector.flush(NetworkHealthCloseReason.BACKGROUND)
        assertTrue(enqueued.await(10, TimeUnit.SECONDS))
        assertEquals(3, File(root, "reliable-event-queue").walk().count { it.name.endsWith(".event") })

        // a restart finds the queued events on disk and uploads them
        val restarted = ReliableNetworkUploader.create(
            ReliableEventQueue.createForInitializerTesting(root, ReliableEventQueueConfiguration()), serviceRoot, apiClient, live = true,
        )
        val done = LinkedBlockingQueue<ReliableNetworkUploadResult>()
        restarted.upload { done.put(it) }
        assertTrue(done.poll(10, TimeUnit.SECONDS) is ReliableNetworkUploadResult.Acknowledged)
        val events = server.networkExperience.events
        val requests = events.filter { it["event_type"].asString == "network_request" }
        assertEquals(listOf("priority_slow", "priority_error"), requests.map { it["sampling"].asJsonObject["reason"].asString })
        assertEquals("dns_failure", requests[1]["result"].asJsonObject["error_category"].asString)
        assertEquals("background", events.single { it["event_type"].asString == "network_sdk_health" }["close_reason"].asString)
        assertEquals(0, File(root, "reliable-event-queue").walk().count { it.name.endsWith(".event") })
    }
}
