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
    @Volatile private var body = config("cfg-1", extraKey = false)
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
        body = config("cfg-2", extraKey = true)
        val coordinator = coordinator(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "config-" + UUID.randomUUID()))
        assertTrue(refresh(coordinator) is ConfigUpdate.Reset)
        assertNull(coordinator.currentSnapshot().context)
    }

    private fun config(version: String, extraKey: Boolean): String = """
        {"schema_version":"1.0.0","config_version":"$version",
         "published_at":"2025-01-01T00:00:00Z","expires_at":"2099-01-01T00:00:00Z",
         "kill_switch":{"collection_disabled":false,"active_diagnostics_disabled":false},
         "resolution_policy":{"kill_switch_precedence":"highest",
           "specificity_dimensions":["target","diagnostic_type_or_route","network_cohort","platform","version"],
           "winner":"most_matching_dimensions","tie_policy":"reject_entire_config"},
         "fallbacks":{"baseline_sample_rate":0.001,"dns_incomplete_threshold_ms":2000,
           "slow_promotion_without_rule":"disabled","active_diagnostics_enabled":false,
           "invalid_config_policy":"reject_and_use_fallbacks"},
         "diagnostic_budget":{"device_per_day":3,"same_target_cooldown_seconds":3600,"max_elapsed_ms":3000,
           "max_transferred_bytes":65536,"system_per_minute":60,"same_target_per_minute":10},
         "feedback_buffer":{"window_seconds":300,"max_events":100,"max_bytes":65536,"snapshot_ttl_seconds":600},
         "reliable_queue":{"max_bytes":1048576,"event_ttl_seconds":86400,"total_disk_max_bytes":3145728},
         "upload":{"flush_event_count":2,"flush_bytes":4096,"check_interval_seconds":15,"min_flush_events":1,
           "max_event_age_seconds":30,"network_policy":"any","batch_max_events":100,"max_compressed_bytes":262144,
           "max_uncompressed_bytes":1048576,"max_event_bytes":16384},
         "allowlist":{"mode":"narrow_only","targets":[{"host":"apiv3.studyapp.example"}]},
         "rules":[{"rule_id":"sample-all","rule_type":"baseline_sampling","enabled":true,"scope":{},
           "settings":{"sample_rate":0.01}}]${if (extraKey) ",\"surprise\":1" else ""}}
    """.trimIndent()
}
