/*
 * Indexes RequestRouter entries by host and answers lookups for a URL or a host name. The host is
 * lowercased with Locale.US before the lookup, and path or template matching is left to the
 * matched router.
 */
package com.solvilix.lib.networkexperience

import java.util.Locale
import okhttp3.HttpUrl

class HostRuleMatcher(
    hosts: List<RequestRouter>,
) {
    init {
        // Duplicate host names make construction fail with IllegalArgumentException.
        require(hosts.map { it.host }.distinct().size == hosts.size) {
            "hosts contain duplicate names"
        }
    }

    private val hostsByName = hosts.associateBy { it.host }

    fun matchUrl(url: HttpUrl): ClassifiedTarget? {
        val host = url.host.lowercase(Locale.US)
        val matcher = hostsByName[host] ?: return null
        return matcher.resolve(url.encodedPath)
    }

    fun matchesHost(host: String, templatePath: String?): Boolean =
        hostsByName[host.lowercase(Locale.US)]?.hasRouteWithTemplate(templatePath) == true
}
