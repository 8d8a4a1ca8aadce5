/*
 * Fetches credentials over HTTPS only when none are stored yet, and passes the response body to
 * CredentialStore.save. Attempts are throttled to one per five minutes of elapsed realtime. An
 * atomic flag blocks a new request until the previous asynchronous one finishes, so it must be
 * cleared on every exit path, including the callbacks that run after refresh has returned.
 */
package com.solvilix.lib.networkexperience.bizcore

import android.os.SystemClock
import com.solvilix.lib.networkexperience.withFeedbackTag
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response

internal class CredentialClient(
    private val store: CredentialStore,
    private val calls: Call.Factory,
    baseUrl: HttpUrl,
) {
    /**
     * Drops any query and fragment from the base URL before appending the endpoint path.
     */
    private val url = baseUrl
        .newBuilder()
        .query(null)
        .fragment(null)
        .addPathSegments("v1/network/httpdns-credentials")
        .build()
    private val inFlight = AtomicBoolean(false)
    /**
     * Long.MIN_VALUE marks that no attempt has happened yet, so the first call is never throttled
     * and the subtraction below never runs on it.
     */
    private var lastAttemptMillis = Long.MIN_VALUE

    fun currentCredentials(): Credentials? = store.load()

    @Synchronized
    fun refresh() {
        if (currentCredentials() != null || !url.isHttps) return
        val now = SystemClock.elapsedRealtime()
        if (
            lastAttemptMillis != Long.MIN_VALUE &&
            now - lastAttemptMillis < credentialRefreshMinimumIntervalMillis
        ) {
            return
        }
        // The synchronized lock ends when refresh returns, but the call completes later on another
        // thread, so this flag keeps a second request from starting in between.
        if (!inFlight.compareAndSet(false, true)) return
        lastAttemptMillis = now

        try {
            val call = calls.newCall(
                Request.Builder()
                    .url(url)
                    .get()
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-store")
                    .withFeedbackTag()
                    .build(),
            )
            // Caps the whole call, including reading the body, at ten seconds.
            call.timeout().timeout(
                credentialRefreshTimeoutSeconds,
                TimeUnit.SECONDS,
            )
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        inFlight.set(false)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        try {
                            response.use {
                                if (it.code == 200) {
                                    // Only a 200 body is saved. A body over 8 KiB makes
                                    // readBounded throw, and the catch below drops it without a
                                    // retry until the interval passes.
                                    it.body?.byteStream()?.use { stream ->
                                        store.save(
                                            readBounded(
                                                stream,
                                                maxCredentialRefreshBytes,
                                            ),
                                        )
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        } finally {
                            inFlight.set(false)
                        }
                    }
                },
            )
        } catch (_: Exception) {
            inFlight.set(false)
        }
    }
}
