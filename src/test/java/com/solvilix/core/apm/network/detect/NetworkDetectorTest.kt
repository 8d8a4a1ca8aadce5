package com.solvilix.core.apm.network.detect

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solvilix.base.http.HttpDebugUtil
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkDetectorTest {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/login.html") {
                // this probe's host is unreachable: the connection drops with no answer
                throw java.io.IOException("dropped")
            } else {
                exchange.sendResponseHeaders(200, 2)
                exchange.responseBody.write("ok".toByteArray())
                exchange.close()
            }
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun probesEachUrlAtTheDebugServer() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        HttpDebugUtil.setDebugStatus(context, true)
        HttpDebugUtil.setApiBaseUrl(context, "http://127.0.0.1:${server.address.port}/")

        val started = mutableListOf<String>()
        val done = mutableListOf<DetectEventListener.RequestInfo>()
        runBlocking {
            NetworkDetector(context).detect(object : DetectEventListener.DetectCallback {
                override fun onRequestStarted(url: String) {
                    started.add(url)
                }

                override fun onRequestCompleted(info: DetectEventListener.RequestInfo) {
                    done.add(info)
                }
            })
        }

        assertEquals(6, started.size)
        assertEquals(6, done.size)
        assertTrue(done.all { it.url.startsWith("http://127.0.0.1:${server.address.port}/") })
        assertEquals("127.0.0.1:${server.address.port}/account/user", UrlUtils.simplifyUrl(done[0].url))
        val failed = done.single { it.errorInfo != null }
        assertTrue(failed.url.endsWith("/login.html"))
        assertNotNull(failed.errorInfo!!.errorMessage)
        assertNull(done[5].errorInfo)
        assertTrue(done[5].callEndTime >= done[5].callStartTime)
    }
}
