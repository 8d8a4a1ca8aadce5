/*
 * Describes an SSE failure with the HTTP code, an optional body preview and the original cause.
 * create fills these from whatever the failed connection supplied, using -1 when there is no
 * response.
 */
package com.solvilix.core.network.sse

import okhttp3.Response

class SBSseException(
    message: String,
    cause: Throwable? = null,
    val httpCode: Int = -1,
    val errorBody: String? = null
) : RuntimeException(message, cause) {
    companion object {
        fun create(e: Throwable?, response: Response?): SBSseException {
            // 抽取 HTTP code 和错误体预览（如果存在）
            val code = response?.code ?: -1
            var bodyPreview: String? = null
            try {
                // 仅预览少量字节，避免读取过大响应
                bodyPreview = response?.peekBody(8 * 1024L)?.string()
            } catch (ignored: Throwable) { /* ignore */
            }

            val msg = buildString {
                append("SSE failure")
                // Only a positive code is shown. For example, code 503 with cause message
                // "timeout" gives "SSE failure (HTTP 503): timeout". No response and no cause
                // message give just "SSE failure".
                if (code > 0) append(" (HTTP ").append(code).append(")")
                e?.message?.takeIf { it.isNotBlank() }?.let { append(": ").append(it) }
            }
            return SBSseException(msg, e, code, bodyPreview)
        }
    }
}
