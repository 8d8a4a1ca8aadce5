/*
 * Wires a diagnostic controller, an OkHttp client whose lookups always fail, and an observation
 * factory that reports to that controller, then makes two failing calls to localhost. The
 * controller reads a parsed test config whose one rule allows dns_resolver diagnostics for
 * localhost. It takes its budget from a ledger in a fresh directory and puts each batch it emits
 * into a blocking queue, so the test can wait for the first batch and then check that the second
 * call yields none.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonParser
import com.velrator.goods.networkexperience.InstallationIdentity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.solvilix.lib.networkexperience.bizcore.Credentials
import com.solvilix.lib.networkexperience.bizcore.EMASHTTPDNSDiagnosticResolver
import com.solvilix.lib.networkexperience.bizcore.HttpDnsResolver
import com.solvilix.lib.networkexperience.bizcore.MonotonicMillis
import java.util.concurrent.Executors
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A DNS failure on a foreground call makes the controller run one HTTPDNS query within the
 * budget and queue a network_request plus a network_diagnostic event; a second failure on the
 * same target inside the cooldown is refused.
 */
@RunWith(RobolectricTestRunner::class)
class ActiveDiagnosticTest {
    @Test
    fun dnsFailureTriggersOneDiagnosticPerCooldown() {
        // A directory unique to this run holds the installation identity, the budget ledger and
        // the request identity, so no reservation from an earlier run counts against the budget.
        val root = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "diag-" + UUID.randomUUID())
        val catalog = HostRuleMatcher(listOf(RequestRouter("localhost", RequestType.API, emptyList())))
        // Three diagnostics a day are allowed but the same-target cooldown is 3600 seconds, so the
        // second failing call, seconds after the first, is refused by the cooldown and not by the
        // daily count.
        val budget = """{"device_per_day":3,"same_target_cooldown_seconds":3600,"max_elapsed_ms":3000,
            "max_transferred_bytes":65536,"system_per_minute":60,"same_target_per_minute":10}"""
        val rule = """{"rule_id":"diag","rule_type":"active_diagnostic","enabled":true,
            "scope":{"target":{"host":"localhost"},"diagnostic_type":"dns_resolver"},
            "settings":{"allowed":true,"budget_override":$budget}}"""
        val config = RemoteConfigParser.parse(testConfig("cfg-1", "localhost", rules = rule).toByteArray(), catalog)
        val store = NetworkStateTracker().apply {
            updateFacts(NetworkPathFacts(NetworkType.WIFI, CellularGeneration.NOT_APPLICABLE, true, false, NetworkProxyState.NONE, false, false))
            setAppState(NetworkAppState.FOREGROUND)
        }
        val batches = LinkedBlockingQueue<List<ByteArray>>()
        val controller = NetworkActiveDiagnosticController.create(
            AppInfo("goods", "1.1.700", "11700"), store,
            // the HTTPDNS resolver over the SDK stand-in (system resolver), given credentials
            EMASHTTPDNSDiagnosticResolver(
                { Credentials("100000", "test-secret") }, HttpDnsResolver(RuntimeEnvironment.getApplication()),
                Executors.newSingleThreadScheduledExecutor(), MonotonicMillis,
            ),
            InstallationIdentity(root),
            { ContextSnapshot.FACTORY.create(config, "\"cfg-1\"", 1L) },
            NetworkDiagnosticBudgetLedger.create(root) { UUID.randomUUID().toString() },
            { batches.put(it) }, { }, { System.currentTimeMillis() }, { UUID.randomUUID().toString() },
        )
        // Every lookup throws, so each call fails at the DNS stage without reaching the network,
        // and the observation factory reports that failure to the controller.
        val client = OkHttpClient.Builder()
            .dns(object : okhttp3.Dns {
                override fun lookup(hostname: String) = throw UnknownHostException("no such host")
            })
            .eventListenerFactory(
                NetworkRequestObservationFactory.create(
                    catalog, store, ResolverSource.SYSTEM_DNS, controller,
                    RequestIdentityProvider(RequestIdentityStore(root, "goods")) { null },
                ),
            ).build()
        // execute throws an IOException on the failed lookup; swallowing it lets the test go on,
        // since the outcome is read from the emitted batch.
        fun failingCall() = try {
            client.newCall(Request.Builder().url("http://localhost:9/v3/user").build()).execute().close()
        } catch (_: IOException) {
        }

        failingCall()
        // The batch arrives asynchronously, so the test waits up to five seconds; a missing batch
        // fails on the !!.
        val batch = batches.poll(5, TimeUnit.SECONDS)!!.map { JsonParser.parseString(String(it)).asJsonObject }
        assertEquals(listOf("network_request", "network_diagnostic"), batch.map { it["event_type"].asString })
        assertEquals("success", batch[1]["comparison_outcome"].asString)

        failingCall()
        // null means no batch reached the sink within a second: the refused second failure
        // produced neither a diagnostic nor a batch of its own.
        assertNull(batches.poll(1, TimeUnit.SECONDS))
    }
}
