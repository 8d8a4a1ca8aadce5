package http

import android.content.Context
import com.solvilix.base.http.SBClient
import okhttp3.OkHttpClient

/** 提供应用共用的 OkHttpClient（同一套 Cookie、请求头、DNS 与事件监听）。 */
object HttpClientProvider {

    fun getClient(context: Context): OkHttpClient = SBClient.getInstance(context).httpClient
}
