/*
 * Drives the network-detect screen end to end against a JDK HttpServer on a loopback port. Debug
 * mode and the API base URL are pointed at that server. The intent the settings action starts is
 * read from the host activity's shadow and used to build NetworkDetectActivity. The test then
 * pumps the main looper until the copy button shows, which marks the end of the run. The adapter's
 * six rows and the clipboard JSON are checked after that.
 */
package com.solvilix.core.apm.network.detect

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.solvilix.base.http.HttpDebugUtil
import com.solvilix.core.settings.items.OpenNetworkDetectAction
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import resources.R

/**
 * The settings action opens the network-detect screen; start probes each URL at the debug API
 * server (one of them unreachable) and each row shows its time or its error; copy puts the JSON
 * result on the clipboard.
 */
@RunWith(RobolectricTestRunner::class)
class NetworkDetectActivityTest {

    /**
     * Port 0 asks the system for a free port, which is read later from server.address.port. Every
     * path gets a 2-byte ok body except the one below.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/login.html") {
                // Throwing from the handler leaves the exchange with no response, so the probe of
                // login.html ends in an error rather than a time.
                throw java.io.IOException("dropped")
            }
            // The length 2 matches the bytes of ok written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("ok".toByteArray())
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun probesShowTimeOrErrorPerRowAndCopyPutsJsonOnClipboard() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        HttpDebugUtil.setDebugStatus(app, true)
        HttpDebugUtil.setApiBaseUrl(app, "http://127.0.0.1:${server.address.port}/")

        // the settings screen runs the action with its activity as the context
        val settings = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        OpenNetworkDetectAction(settings).invoke()
        val intent = shadowOf(settings).nextStartedActivity
        val activity = Robolectric.buildActivity(NetworkDetectActivity::class.java, intent).setup().get()
        val copy = activity.findViewById<Button>(R.id.btn_copy_result)
        activity.findViewById<Button>(R.id.btn_start_detect).performClick()
        val deadline = System.currentTimeMillis() + 20_000
        // Waits up to 20 s of wall time, idling the main looper every 20 ms so results from the
        // probes reach the views.
        while (copy.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val items = (activity.findViewById<RecyclerView>(R.id.detect_recycler_view).adapter as NetworkDetectAdapter).items
        assertEquals(6, items.size)
        // Only the dropped path has an error. Its url is kept without the scheme, as host, port
        // and path.
        assertEquals(listOf("127.0.0.1:${server.address.port}/login.html"), items.filter { it.error != null }.map { it.url })
        // Every row without an error shows a duration ending in ms.
        assertTrue(items.filter { it.error == null }.all { it.result.endsWith("ms") })
        // The finished run also leaves btn_txc visible.
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.btn_txc).visibility)

        copy.performClick()
        // The copy click leaves a primary clip whose first item holds the JSON text.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        val result = JsonParser.parseString(clip.toString()).asJsonObject
        // domainResults holds one entry per probed URL, matching the six rows.
        assertEquals(6, result["domainResults"].asJsonArray.size())
    }
}
