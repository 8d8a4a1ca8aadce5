package com.solvilix.core.apm.network.detect

import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener
import com.solvilix.core.apm.network.detect.eventlistener.DetectEventListener.DetectCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkDetector {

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

        val urls get() = TEST_URLS
    }

    suspend fun detect(listener: DetectCallback) {
        // URLs are requested one after another, each on the IO dispatcher, so at most one request
        // is in flight.
        for (url in urls) {
            withContext(Dispatchers.IO) {
                requestUrl(url, listener)
            }
        }
    }

    private fun requestUrl(url: String, listener: DetectCallback): String {
        return try {
            // A new client per URL gets its own listener and connection pool, so no connection is
            // reused between tests.
            val client = OkHttpClient.Builder()
                .eventListener(DetectEventListener(listener))
                .build()
            val request = Request.Builder()
                .url(url)
                .build()
            val response = client.newCall(request).execute()
            response.body()?.string() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
