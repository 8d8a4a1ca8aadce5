package com.velrator.goods.networkexperience

import com.solvilix.base.http.NetworkInitializer
import com.solvilix.base.http.SBClient
import com.solvilix.base.http.eventlistener.CompositeEventListener
import com.solvilix.lib.networkexperience.bizcore.FeedbackNetworkContextListener
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer
import java.io.IOException
import java.net.UnknownHostException

/**
 * The app's bootstrap after privacy acceptance: the foreground tick fetches the stand-in's config,
 * a failed API call through the app's client (with the bootstrap's listener factories, as
 * GoodsSkeletonApp composes them) becomes a network_request event, background closes the health
 * window, and the next foreground tick uploads both to the stand-in's ingest; a feedback context
 * from the page binds the recent request ids into a network_feedback_binding event.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkExperienceBootstrapTest {
    private val server = ApiServer.start()

    @After
    fun stop() = server.stop()

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }

    @Test
    fun afterPrivacyAcceptanceFailedCallsReachIngest() {
        val app = RuntimeEnvironment.getApplication()
        // the API host by name (the catalog takes host names, not addresses)
        SBClient.BASE_API_V3_URL = "http://localhost:${server.port}/"
        val bootstrap = NetworkExperienceBootstrap(app)
        NetworkInitializer(NetworkInitializer.createDefaultNetworkConfig(bootstrap.eventListenerFactoriesGetter), app.packageName).init(app)
        bootstrap.initWhenPrivacyAccepted(app)
        bootstrap.onForeground(null)
        waitFor("config fetched") { server.state.requests.any { it.path.endsWith("/v1/network/config") } }
        Thread.sleep(500)

        val observed = SBClient.getInstanceV3(app).httpClient.newBuilder()
            .eventListenerFactory(CompositeEventListener.factory(bootstrap.eventListenerFactoriesGetter))
            .dns(object : okhttp3.Dns {
                override fun lookup(hostname: String) = throw UnknownHostException("no such host")
            }).build()
        try {
            observed.newCall(Request.Builder().url("${SBClient.BASE_API_V3_URL}api/v3/users/me").build()).execute()
        } catch (_: IOException) {
        }
        // the collector queues the event (then buffers it) on its own thread
        val queueDir = java.io.File(app.noBackupFilesDir, "mobile-network-experience")
        waitFor("event queued") { queueDir.walk().any { it.name.endsWith(".event") } }
        Thread.sleep(300)
        // the page reports a feedback context: the recent request ids are bound to it and uploaded
        FeedbackNetworkContextListener.onFeedbackContext("feedback-1")
        val ingest = server.networkExperience
        waitFor("binding ingested") { ingest.events.any { it["event_type"].asString == "network_feedback_binding" } }
        // that upload (one at a time) has finished once the acknowledged events left the disk
        waitFor("binding upload done") { queueDir.walk().none { it.name.endsWith(".event") } }
        Thread.sleep(300)
        bootstrap.onBackground()
        bootstrap.onForeground(null)

        waitFor("events ingested") { ingest.events.any { it["event_type"].asString == "network_sdk_health" } }
        val request = ingest.events.single { it["event_type"].asString == "network_request" }
        assertEquals("dns_failure", request["result"].asJsonObject["error_category"].asString)
        val binding = ingest.events.single { it["event_type"].asString == "network_feedback_binding" }
        assertEquals("feedback-1", binding["feedback_context_id"].asString)
        assertEquals(listOf(request["request_id"].asString), binding["request_ids"].asJsonArray.map { it.asString })
    }
}
