package net.melvinor

import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.test.core.app.ApplicationProvider
import app.webview.api.WebResourceRequest
import com.solvilix.base.http.NetworkInitializer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A page image from a cacheable host is fetched through the app's OkHttp client and handed back
 * as the WebView's response (200 only); a conditional request is left to the WebView.
 */
@RunWith(RobolectricTestRunner::class)
class ImageResourceInterceptorTest {

    private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/storage_media_image/") { exchange ->
            if (exchange.requestURI.path.endsWith("missing.png")) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(200, png.size.toLong())
                exchange.responseBody.write(png)
            }
            exchange.close()
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun isForMainFrame() = false
        override fun getHeaders() = headers
        override fun getMethod() = "GET"
        override fun getUrl(): Uri = Uri.parse(url)
    }

    @Test
    fun cacheableImageIsAnsweredFromOkHttp() {
        // the platform's extension table (Robolectric's starts empty)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        assertTrue(ImageResourceInterceptor.shouldCache(request("https://media.cdn.example/storage_media_image/a.png")))
        assertFalse(ImageResourceInterceptor.shouldCache(request("https://media.cdn.example/storage_media_image/a.png", mapOf("If-None-Match" to "\"1\""))))
        assertFalse(ImageResourceInterceptor.shouldCache(request("https://other.example/a.png")))

        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // the app's HTTP stack as the start sets it up
        NetworkInitializer(NetworkInitializer.createDefaultNetworkConfig(), context.packageName).init(context)
        val base = "http://127.0.0.1:${server.address.port}/storage_media_image/"
        val response = ImageResourceInterceptor.loadResponse(context, request(base + "a.png"))!!
        assertEquals(200, response.statusCode)
        assertEquals("image/png", response.mimeType)
        assertArrayEquals(png, response.data.readBytes())
        assertNull(ImageResourceInterceptor.loadResponse(context, request(base + "missing.png")))
    }
}
