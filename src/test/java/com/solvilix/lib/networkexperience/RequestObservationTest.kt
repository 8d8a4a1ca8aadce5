/*
 * Starts a loopback HTTP server whose one path answers after 300 ms, and builds OkHttp clients
 * whose event listener factory reports each observed call into a blocking queue. A first client,
 * using the system resolver, makes a slow successful call. A second, whose resolver always throws,
 * makes a call that fails at DNS. The test reads each reported context from the queue and checks
 * the host, status, duration and classified failure.
 */
package com.solvilix.lib.networkexperience

import com.sun.net.httpserver.HttpServer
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Calls to a catalogued host are observed through the listener factory: each finished attempt
 * reaches the sink with its target, stage timings and classified outcome.
 */
@RunWith(RobolectricTestRunner::class)
class RequestObservationTest {
    private lateinit var server: HttpServer
    private val observed = LinkedBlockingQueue<ExperienceContext>()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, read back later through server.address.port.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/v3/slow") { exchange ->
            Thread.sleep(300)
            // The declared length of 2 matches the two bytes of {} written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("{}".toByteArray())
            exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun client(dns: okhttp3.Dns = okhttp3.Dns.SYSTEM): OkHttpClient {
        // Each client gets a fresh identity directory, so identity files from one client do not
        // carry over to the next.
        val noBackup = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "identity-" + UUID.randomUUID())
        val factory = NetworkRequestObservationFactory.create(
            HostRuleMatcher(listOf(RequestRouter("localhost", RequestType.API, emptyList()))),
            NetworkStateTracker(),
            ResolverSource.SYSTEM_DNS,
            { observed.put(it) },
            RequestIdentityProvider(RequestIdentityStore(noBackup, "goods")) { null },
        )
        return OkHttpClient.Builder().eventListenerFactory(factory).dns(dns).build()
    }

    @Test
    fun slowAndFailedCallsAreObserved() {
        client().newCall(Request.Builder().url("http://localhost:${server.address.port}/v3/slow").build()).execute().close()
        val slow = observed.poll(5, TimeUnit.SECONDS)!!
        assertEquals("localhost", slow.target.host)
        assertEquals(200, slow.snapshot.result.httpStatusCode)
        assertEquals(TerminalState.NETWORK_SUCCESS, slow.snapshot.result.terminalState)
        // The handler sleeps 300 ms before answering, so the total duration is at least that.
        assertTrue(slow.snapshot.totalDurationMs >= 300)

        val failing = client(object : okhttp3.Dns {
            override fun lookup(hostname: String) = throw UnknownHostException("no such host")
        })
        try {
            // execute throws on the failed lookup; the failure still reaches the queue through the
            // listener.
            failing.newCall(Request.Builder().url("http://localhost:${server.address.port}/v3/slow").build()).execute()
        } catch (_: IOException) {
        }
        val failed = observed.poll(5, TimeUnit.SECONDS)!!
        assertEquals(TerminalState.NETWORK_ERROR, failed.snapshot.result.terminalState)
        assertEquals(FailureStage.DNS, failed.snapshot.result.failureStage)
        assertEquals(ErrorCategory.DNS_FAILURE, failed.snapshot.result.errorCategory)
    }
}
