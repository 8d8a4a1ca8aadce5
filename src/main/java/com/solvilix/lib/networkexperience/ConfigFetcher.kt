/*
 * Fetches the network configuration over HTTP in the background and hands at most one result to a
 * FetchListener. The factory builds the endpoint URL once, with the platform, app version and SDK
 * version as query parameters. Each fetch builds a GET request, adding If-None-Match when an ETag
 * is given, and enqueues it. Both the failure and response callbacks go through deliverOnce, which
 * uses a flag created for that fetch so the listener runs no more than once and its exceptions
 * never reach OkHttp.
 */
package com.solvilix.lib.networkexperience

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

class ConfigFetcher private constructor(
    private val baseUrl: HttpUrl,
    private val callFactory: Call.Factory,
) {
    internal companion object ConfigFetcherFactory {
        fun create(baseUrl: HttpUrl, callFactory: Call.Factory, appVersion: String): ConfigFetcher {
            val url = baseUrl.newBuilder().addPathSegments("v1/network/config")
                .addQueryParameter("platform", "android")
                .addQueryParameter("app_version", appVersion)
                .addQueryParameter("sdk_version", "1.1.0")
                .build()
            return ConfigFetcher(url, callFactory)
        }

        private fun deliverOnce(deliveredOnce: AtomicBoolean, callback: FetchListener, result: NetworkConfigFetchResult) {
            // Only the first caller flips the flag from false to true; any later call for the same
            // fetch returns without notifying.
            if (!deliveredOnce.compareAndSet(false, true)) return
            try {
                callback.onResult(result)
            } catch (e: Throwable) {
                // Listener failures are ignored.
            }
        }
    }

    fun fetch(etag: String?, callback: FetchListener): CallHandle {
        val request = Request.Builder().url(baseUrl).get().header("Accept", "application/json").header("Cache-Control", "no-cache").withFeedbackTag().apply {
            if (etag != null) header("If-None-Match", etag)
        }.build()
        val call = callFactory.newCall(request)
        val delivered = AtomicBoolean(false)
        call.enqueue(
            object : Callback {
                // A transport failure is reported as NotModified, the same result as a failed body
                // read below.
                override fun onFailure(call: Call, e: IOException) = deliverOnce(delivered, callback, NetworkConfigFetchResult.NotModified)

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        // If a result has already gone out for this call, the body is not read.
                        if (delivered.get()) return
                        val result = try {
                            // The read limit is one byte more than the accepted size, so any body
                            // over 1_048_576 bytes arrives as 1_048_577 bytes and maps to
                            // Unavailable. A missing body counts as empty.
                            val body = it.body?.let { body -> readUpTo(body, 1_048_577) } ?: ByteArray(0)
                            if (body.size > 1_048_576) {
                                NetworkConfigFetchResult.Unavailable
                            } else {
                                NetworkConfigFetchResult.Response.create(
                                    statusCode = it.code,
                                    body = body,
                                    etag = it.header("ETag"),
                                    lastModified = it.header("X-Mobile-Network-Cohort"),
                                    contentType = it.header("X-Mobile-Network-Environment"),
                                )
                            }
                        } catch (e: IOException) {
                            NetworkConfigFetchResult.NotModified
                        }
                        deliverOnce(delivered, callback, result)
                    }
                }
            },
        )
        return CallHandle(call)
    }
}
