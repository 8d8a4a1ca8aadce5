package net.ixredor

import okhttp3.Call

fun isApiHost(call: Call): Boolean = hostMatches(call)

/**
 * Exact host comparison, so subdomains of these hosts do not match.
 */
private fun hostMatches(call: Call): Boolean =
    call.request().url.host == "api.service.example" ||
        call.request().url.host == "rest.service.example" ||
        call.request().url.host == "api.cdn.example"
