/*
 * Builds config coordinators over a local API server and a persistent cache directory; two
 * coordinators on the same directory play one app run and its restart. refresh asks a coordinator
 * for its config and blocks until the listener reports a ConfigUpdate. After that, currentSnapshot
 * shows whether a config context is in force.
 */
package com.solvilix.lib.networkexperience

import android.os.SystemClock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer
import java.io.File
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The runtime fetches the remote config from the stand-in service and caches it: a restart reuses
 * the cache, a 304 keeps it, and a config with a key outside the contract is rejected so the
 * fallbacks stay in use.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val server = ApiServer.start()
    private val catalog = HostRuleMatcher(listOf(RequestRouter("localhost", RequestType.API, emptyList())))

    @After
    fun stopServer() = server.stop()

    /**
     * Each call makes a new coordinator with its own fetcher and tracker but a cache over dir, so
     * a second call on the same dir sees what the first one cached.
     */
    private fun coordinator(dir: File) = NetworkConfigCoordinator.create(
        ConfigFetcher.create("http://localhost:${server.port}/mobileexperience/".toHttpUrl(), OkHttpClient(), "1.1.700"),
        catalog,
        NetworkStateTracker(),
        { System.currentTimeMillis() },
        NetworkConfigPersistentCache.create(dir, catalog, { System.currentTimeMillis() }) { },
        SystemClock::elapsedRealtime,
    )

    /**
     * Blocks up to ten seconds for the first update the listener receives; the !! fails the test
     * if none arrives.
     */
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
        // A fresh directory has no cache and nothing has been fetched yet, so there is no context.
        assertNull(first.currentSnapshot().context)
        server.networkExperience.setConfig(testConfig("cfg-1", "localhost"))
        assertTrue(refresh(first) is ConfigUpdate.Enabled)
        assertEquals("cfg-1", first.currentSnapshot().context!!.configVersion)

        // A restart reads the cached config before any fetch, then revalidates it with its ETag: 304.
        val restarted = coordinator(dir)
        // The restarted coordinator reports cfg-1 before refresh is called, so the cache was read
        // when it was created.
        assertEquals("cfg-1", restarted.currentSnapshot().context!!.configVersion)
        assertTrue(refresh(restarted) is ConfigUpdate.Toggled)
        assertNotNull(restarted.currentSnapshot().context)
    }

    @Test
    fun configWithUnknownKeyIsRejected() {
        server.networkExperience.setConfig(testConfig("cfg-2", "localhost", extraKey = true))
        val coordinator = coordinator(File(RuntimeEnvironment.getApplication().noBackupFilesDir, "config-" + UUID.randomUUID()))
        // The extra top-level key makes the fetched config fail, so the update is Reset and no
        // context is set.
        assertTrue(refresh(coordinator) is ConfigUpdate.Reset)
        assertNull(coordinator.currentSnapshot().context)
    }
}
