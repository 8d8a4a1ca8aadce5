/*
 * Probes a fixed set of endpoints one at a time and reports each request through a DetectCallback.
 * probeUrls picks the targets: either the fixed list, or the same paths moved to the debug API
 * server when the HTTP debug override is on. Each blocking OkHttp call runs on the IO dispatcher.
 */
package com.solvilix.core.apm.network.detect

import android.content.Context
import android.text.TextUtils
import com.solvilix.base.http.HttpDebugUtil
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener.DetectCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkDetector(private val context: Context) {

    companion object {
        private val TEST_URLS = arrayOf(
            // 接口服务
            "https://api.service.example/account/user",
            // web服务
            "https://web.service.example/account/login",
            // 静态资源
            "https://assets.cdn.example/public/prop-types/15.6.2/prop-types.min.js",
            // 图片资源
            "https://media.cdn.example/storage_media_image/sample.png",
            "https://txc.qq.com/login.html",
            // 百度服务
            "https://www.baidu.com/"
        )

        /**
         * The activity uses the size of this list as the number of results to wait for.
         */
        val urls get() = TEST_URLS
    }

    /**
     * The URLs probed: with the HTTP debug override on, each goes to the debug API server with
     * its own path, the same setting that points the API hosts there.
     */
    val probeUrls: List<String>
        get() {
            val base = if (HttpDebugUtil.isOn(context)) HttpDebugUtil.getApiBaseUrl(context) else null
            // A base setting that is empty or does not parse as an HTTP URL falls back to the
            // fixed list.
            val baseUrl = (if (TextUtils.isEmpty(base)) null else base!!.toHttpUrlOrNull())
                ?: return urls.toList()
            return urls.map {
                baseUrl.newBuilder().encodedPath(it.toHttpUrl().encodedPath).build().toString()
            }
        }

    suspend fun detect(listener: DetectCallback) {
        for (url in probeUrls) {
            // Each request waits for the previous one, so URLs are probed in list order.
            withContext(Dispatchers.IO) {
                requestUrl(url, listener)
            }
        }
    }

    private fun requestUrl(url: String, listener: DetectCallback): String {
        return try {
            val client = OkHttpClient.Builder()
                .eventListener(DetectEventListener(listener))
                .build()
            val request = Request.Builder()
                .url(url)
                .build()
            val response = client.newCall(request).execute()
            // Reading the body finishes the call, and any exception yields an empty string, so
            // later URLs are still tried.
            response.body?.string() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
