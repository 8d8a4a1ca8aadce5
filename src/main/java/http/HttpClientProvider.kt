/*
 * Builds one client on the first call by copying SBClient's client, so its settings carry over,
 * and adds a 50 MiB (52,428,800-byte) disk cache; later calls return it.
 */
package http

import android.content.Context
import com.solvilix.base.http.SBClient
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient

/**
 * 提供应用共用的 OkHttpClient（同一套 Cookie、请求头、DNS 与事件监听），
 * 带磁盘缓存（缓存目录下的 "http"），按响应的缓存头缓存。
 */
object HttpClientProvider {

    private var client: OkHttpClient? = null

    @Synchronized
    fun getClient(context: Context): OkHttpClient = client
        ?: SBClient.getInstance(context).httpClient.newBuilder()
            .cache(Cache(File(context.applicationContext.cacheDir, "http"), 50L * 1024 * 1024))
            .build().also { client = it }
}
