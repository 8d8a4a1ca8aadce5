package com.solvilix.core.apm.network.detect

import android.net.Uri

object UrlUtils {
    /**
     * The URL as shown in a result row: host (with a port, if any) and path, without scheme or
     * query, e.g. "api.service.example/account/user".
     */
    @JvmStatic
    fun simplifyUrl(url: String): String {
        val uri = Uri.parse(url)
        val host = uri.host ?: return url
        val port = if (uri.port != -1) ":${uri.port}" else ""
        return host + port + (uri.path ?: "")
    }
}
