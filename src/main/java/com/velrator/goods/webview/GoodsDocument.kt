/*
 * Validates the app's custom-scheme document links, turning download and open links into checked
 * requests, and builds the JavaScript that reports results back through window.nativeBridge. Each
 * parser runs all of its checks inside runCatching, so a wrong scheme, path, key set or value
 * gives a failed Result instead of throwing. Helpers around the download pick a free file path,
 * map failure codes to messages, look up stored record ids and decide whether a failed download
 * may be retried.
 */
package com.velrator.goods.webview

import android.app.DownloadManager

import com.google.gson.Gson

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Request ids are 1 to 64 ASCII letters, digits, underscores or hyphens, and every parser and
 * lookup here checks ids against this pattern.
 */
private val requestIdPattern = Regex("[A-Za-z0-9_-]{1,64}")

/**
 * Gives null instead of throwing when the query cannot be parsed or the id fails the pattern; the
 * scheme and path are not checked.
 */
fun requestIdOf(url: String) = parseRequestId(url)

private fun buildBridgeScript(
    name: String,
    requestId: String,
    status: String,
    message: String?,
) = buildString {
    append("window.nativeBridge.")
    append(name)
    append('(')
    // A LinkedHashMap keeps the JSON keys in insertion order, and message is left out when null,
    // so requestId r1 with status ok yields
    // window.nativeBridge.<name>({"requestId":"r1","status":"ok"}).
    append(
        Gson().toJson(
            LinkedHashMap<String, String>().apply {
                put("requestId", requestId)
                put("status", status)
                if (message != null) put("message", message)
            },
        ),
    )
    append(')')
}

fun downloadResultScript(
    requestId: String,
    status: String,
    message: String?,
) = buildBridgeScript(
    name = "onGoodsDocumentDownloadResult",
    requestId = requestId,
    status = status,
    message = message,
)

fun openResultScript(
    requestId: String,
    status: String,
    message: String?,
) = buildBridgeScript(
    name = "onGoodsDocumentOpenResult",
    requestId = requestId,
    status = status,
    message = message,
)

/**
 * A name already in existingNames gets a counter: report.xlsx, with report.xlsx and report
 * (1).xlsx taken, becomes report (2).xlsx.
 */
fun uniqueDownloadPath(filename: String, existingNames: Set<String>): String {
    var candidate = filename
    if (candidate !in existingNames) {
        return "宝岛好物/$candidate"
    }
    // Number the copies as "name (n).xlsx" until a free name is found
    val base = if (candidate.endsWith(".xlsx", ignoreCase = true)) candidate.dropLast(5) else candidate
    var number = 1
    do {
        candidate = "$base ($number).xlsx"
        number += 1
    } while (candidate in existingNames)
    return "宝岛好物/$candidate"
}

private fun urlDecode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

/**
 * Ids that fail the pattern return null without a map lookup.
 */
fun lookupRecordId(requestId: String, records: Map<String, Long>): Long? =
    if (requestIdPattern.matches(requestId)) {
        records[requestId]
    } else {
        null
    }

fun downloadErrorMessage(failureReason: Int): String = when (failureReason) {
    1009 -> "同名文件过多，请整理下载目录后重试"
    1006 -> "存储空间不足，请清理后重试"
    1007 -> "系统下载目录不可用"
    else -> "文件下载失败，请重试"
}

/**
 * Accepts up to 200 characters ending in .xlsx in any case, with no slash, backslash or control
 * character, so the name is a single path segment.
 */
private fun isValidFilename(value: String): Boolean {
    if (value.isBlank() || value.length > 200 || !value.lowercase(Locale.ROOT).endsWith(".xlsx")) {
        return false
    }
    return value.none { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7F } &&
        value != "." &&
        value != ".."
}

/**
 * Requires https, no user info and a lowercased host under the fixed domain suffix; a URI that
 * fails to parse gives false.
 */
private fun isTrustedUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    val host = uri.host?.lowercase(Locale.ROOT)
    uri.scheme.equals("https", ignoreCase = true) &&
        uri.userInfo == null &&
        host != null &&
        host.endsWith(".goodscdn.example") &&
        host != ".goodscdn.example"
}.getOrDefault(false)

/**
 * The query must hold exactly these four keys, no more and no fewer, and any failed require
 * becomes a failed Result.
 */
fun parseDownloadRequest(url: String): Result<GoodsDocumentRequest> = runCatching {
    require(extractGoodsPath(url) == "/document/download")
    val params = parseQueryParams(url)
    require(params.keys == setOf("requestId", "url", "filename", "mimeType"))
    val requestUrl = params.getValue("url")
    val request = GoodsDocumentRequest(
        requestId = params.getValue("requestId"),
        url = requestUrl,
        filename = params.getValue("filename"),
        mimeType = params.getValue("mimeType"),
    )
    require(requestIdPattern.matches(request.requestId))
    require(isTrustedUrl(request.url))
    require(isValidFilename(request.filename))
    require(request.mimeType == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    request
}

fun parseOpenRequest(url: String): Result<String> = runCatching {
    require(extractGoodsPath(url) == "/document/open")
    val params = parseQueryParams(url)
    require(params.keys == setOf("requestId"))
    params.getValue("requestId").also { require(it.matches(requestIdPattern)) }
}

/**
 * Splits the raw query before decoding each side, so an encoded & or = inside a value stays in it;
 * URLDecoder also turns + into a space.
 */
private fun parseQueryParams(url: String): Map<String, String> {
    val queryItems = requireNotNull(URI(url).rawQuery).split('&').map { item ->
        require('=' in item)
        urlDecode(item.substringBefore('=')) to urlDecode(item.substringAfter('='))
    }
    // Duplicate keys are rejected
    require(queryItems.map { it.first }.toSet().size == queryItems.size)
    return queryItems.toMap()
}

/**
 * Scheme and host are compared ignoring case; any other scheme or host, or an unparseable URI,
 * gives null.
 */
private fun extractGoodsPath(url: String): String? = runCatching {
    val uri = URI(url)
    if (uri.scheme.equals("velrator.native.app", ignoreCase = true) &&
        uri.host.equals("goods", ignoreCase = true)
    ) {
        uri.path
    } else {
        null
    }
}.getOrNull()

private fun parseRequestId(url: String): String? = runCatching {
    parseQueryParams(url)["requestId"]?.takeIf { it.matches(requestIdPattern) }
}.getOrNull()

/**
 * Paths are compared exactly, so a trailing slash or a different case does not count as a document
 * link.
 */
fun isDocumentUrl(url: String) = runCatching {
    val uri = URI(url)
    uri.scheme.equals("velrator.native.app", ignoreCase = true) &&
        uri.host.equals("goods", ignoreCase = true) &&
        (uri.path == "/document/download" || uri.path == "/document/open")
}.getOrDefault(false)

// A failed download because the file already exists may be retried up to 100 times
fun isRetryableFailure(status: Int, reason: Int, attempt: Int): Boolean =
    status == DownloadManager.STATUS_FAILED &&
        reason == DownloadManager.ERROR_FILE_ALREADY_EXISTS &&
        attempt in 0..99
