/*
 * Derives a stripped-down client from a caller's OkHttpClient. buildClient starts from
 * base.newBuilder(), so timeouts and other transport settings carry over, then empties both
 * interceptor lists before adding its single UserAgentInterceptor. withDispatcherAndPool gives
 * each built client its own daemon executor, dispatcher and connection pool, so its calls do not
 * share queues or idle sockets with the base client.
 */
package com.solvilix.lib.networkexperience.bizcore

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Authenticator
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Builds a dedicated client from the base client's transport settings:
 * no interceptors, no caller auth/cookies, no cache or redirects, identity-only encoding.
 */
internal object HttpClientFactory {

    fun buildClient(
        base: OkHttpClient,
        userAgent: String,
    ): OkHttpClient {
        val builder = base.newBuilder()
        // Both lists must be cleared before addInterceptor below, or interceptors copied from the
        // base client would still wrap every call.
        builder.interceptors().clear()
        builder.networkInterceptors().clear()
        return builder
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .withDispatcherAndPool()
            .eventListener(EventListener.NONE)
            .cache(null)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .addInterceptor(UserAgentInterceptor(userAgent))
            .build()
    }

    fun OkHttpClient.Builder.withDispatcherAndPool(): OkHttpClient.Builder {
        // Two threads match maxRequests, so at most two calls run at once per built client. Daemon
        // threads do not keep the process alive on their own.
        val executor = Executors.newFixedThreadPool(2) { runnable ->
            newDaemonThread(runnable)
        }
        val dispatcher = Dispatcher(executor).apply {
            maxRequests = 2
            maxRequestsPerHost = 2
        }
        return this
            .dispatcher(dispatcher)
            .connectionPool(
                ConnectionPool(
                    maxIdleConnections = 2,
                    keepAliveDuration = 1,
                    timeUnit = TimeUnit.MINUTES,
                ),
            )
    }

    private fun newDaemonThread(runnable: Runnable): Thread =
        Thread(runnable, "network-experience-http").apply { isDaemon = true }

    private class UserAgentInterceptor(
        private val userAgent: String,
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // As an application interceptor it sees each request once, before retries. It strips
            // credential, cookie, CSRF and referrer headers a caller may have set, and header()
            // replaces rather than appends. Sending Accept-Encoding explicitly means OkHttp does
            // not add gzip or decompress transparently.
            val request = chain.request().newBuilder()
                .removeHeader("Authorization")
                .removeHeader("Proxy-Authorization")
                .removeHeader("Cookie")
                .removeHeader("Cookie2")
                .removeHeader("X-CSRFToken")
                .removeHeader("Referer")
                .header("User-Agent", userAgent)
                .header("X-API-VERSION", "2.2")
                .header("Accept-Encoding", "identity")
                .build()
            return chain.proceed(request)
        }
    }
}
