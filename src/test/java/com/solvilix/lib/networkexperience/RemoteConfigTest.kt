package com.solvilix.lib.networkexperience

import android.os.SystemClock
import com.sun.net.httpserver.HttpServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The runtime fetches the remote config and caches it: a restart reuses the cache, a 304 keeps it,
 * and a config with a key outside the contract is rejected so the fallbacks stay in use.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private lateinit var server: HttpServer
    @Volatile private var body = testConfig("cfg-1", "apiv3.studyapp.example")
    private val requests = LinkedBlockingQueue<String>()
    private val catalog = HostRuleMatcher(listOf(RequestRouter("apiv3.studyapp.example", RequestType.API, emptyList())))

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/mobileexperience/v1/network/config") { exchange ->
            val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
            requests.put("${exchange.requestURI.query}|$ifNoneMatch")
            exchange.responseHeaders.add("X-Mobile-Network-Cohort", "domestic_ipv4")
            if (ifNoneMatch == "\"cfg-1\"") {
                exchange.sendResponseHeaders(304, -1)
            } else {
                val bytes = body.toByteArray()
                exchange.responseHeaders.add("ETag", "\"cfg-1\"")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun coordinator(dir: File) = NetworkConfigCoordinator.create(
        ConfigFetcher.create("http://127.0.0.1:${server.address.port}/mobileexperience/".toHttpUrl(), OkHttpClient(), "1.1.700"),
        catalog,
        NetworkStateTracker(),
        { System.currentTimeMillis() },
        NetworkConfigPersistentCache.create(dir, catalog, { System.currentTimeMillis() }) { },
        SystemClock::elapsedRealtime,
    )

    private fun refresh(coordinator: NetworkConfigCoordinator): ConfigUpdate {
        val updates = LinkedBlockingQueue<ConfigUpdate>()
        coordinator.requestConfig(object : NetworkDiagnosticListener {
            override fun onEvent(update: ConfigUpdate) = updates.put(update)
        })
        return updates.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun configIsFetchedCachedAndRevalidated() {
        val dir = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "config-" + UUID.randomUUID())
        val first = coordinator(dir)
        assertNull(first.currentSnapshot().context)
        assertTrue(refresh(first) is ConfigUpdate.Enabled)
        assertEquals("platform=android&app_version=1.1.700&sdk_version=1.1.0|null", requests.poll())
        assertEquals("cfg-1", first.currentSnapshot().context!!.configVersion)

        // A restart reads the cached config before any fetch, then revalidates it with its ETag.
        val restarted = coordinator(dir)
        assertEquals("cfg-1", restarted.currentSnapshot().context!!.configVersion)
        assertTrue(refresh(restarted) is ConfigUpdate.Toggled)
        assertEquals("\"cfg-1\"", requests.poll()!!.substringAfter('|'))
        assertNotNull(restarted.currentSnapshot().context)
    }

    @Test
    fun configWithUnknownKeyIsRejected() {
        body = testConfig("cfg-2", "apiv3.studyapp.example", extraKey = true)
        val coordinator = coordinator(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "config-" + UUID.randomUUID()))
        assertTrue(refresh(coordinator) is ConfigUpdate.Reset)
        assertNull(coordinator.currentSnapshot().context)
    }
}
