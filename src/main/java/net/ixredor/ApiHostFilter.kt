package net.ixredor

import com.solvilix.base.http.SBClient
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl

fun isApiHost(call: Call): Boolean = hostMatches(call)

/**
 * Exact host comparison against the app's two API base URLs (SBClient) and the API CDN, so
 * subdomains of these hosts do not match.
 */
private fun hostMatches(call: Call): Boolean =
    call.request().url.host == SBClient.BASE_API_V3_URL.toHttpUrl().host ||
        call.request().url.host == SBClient.BASE_API_URL.toHttpUrl().host ||
        call.request().url.host == "api.cdn.example"
