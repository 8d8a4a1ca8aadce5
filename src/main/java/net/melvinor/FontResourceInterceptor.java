/*
 * Forwards WebView font requests through the shared OkHttp client and rebuilds the reply as a
 * WebResourceResponse. isCacheable accepts a request only if it has no conditional revalidation
 * header, its host is in allowedHosts, and its URL extension is one of fontExtensions.
 * loadResponse replays the request's URL, headers and method, and copies the response headers into
 * a map. It returns a fully buffered body on status 200 and null otherwise. guessMimeType supplies
 * a font MIME type from the extension when the server sends no Content-Type.
 */
package net.melvinor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;
import http.HttpClientProvider;

/**
 * 处理 WebView 请求中的字体文件资源。
 */
public class FontResourceInterceptor {

    /**
     * Matched with Set.contains against Uri.getHost(), so a host must equal an entry exactly;
     * subdomains do not match.
     */
    private static final Set<String> allowedHosts = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
    /**
     * host 必须是以下域名，否则不做任何处理
     */
    "assets.cdn.example"
    )));

    /**
     * 规定所有支持处理的字体文件后缀名
     */
    private static final Set<String> fontExtensions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
    "woff2",
    "woff",
    "ttf",
    "otf"
    )));

    /**
     * 处理 WebView 请求拦截。
     *
     * @param context     应用 Context
     * @param request     WebView 发出的资源请求
     * @return 状态码为 200 时返回响应，否则返回 null
     * @throws IOException 网络请求失败时抛出
     */
    @Nullable
    public static WebResourceResponse loadResponse(Context context, WebResourceRequest request) throws IOException {
        // 转发请求到okhttp，得到response
        String url = request.getUrl().toString();

        Request.Builder requestBuilder = new Request.Builder().url(url);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            requestBuilder.addHeader(header.getKey(), header.getValue());
        }
        // No body is attached, so OkHttp's method() rejects methods that require one, such as
        // POST, with IllegalArgumentException.
        requestBuilder.method(request.getMethod(), null);
        Request okRequest = requestBuilder.build();
        // execute() runs synchronously on the calling thread, and a network failure's IOException
        // propagates out of loadResponse.
        Response okResponse = HttpClientProvider.INSTANCE.getClient(context).newCall(okRequest).execute();
        //转换okResponse的headers
        Map<String, String> responseHeader = new HashMap<>();
        Headers headers = okResponse.headers();
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            // Header names can repeat in Headers, but put keeps only the last value for a name, so
            // two Set-Cookie lines end as one entry.
            responseHeader.put(headers.name(i), headers.value(i));
        }
        // 获取字体文件mime类型，优先取服务器返回值，然后取webview后缀名解析识别结果，否则返回二进制类型
        String extractedMimeType = okResponse.header("content-type");
        // The server value wins: an empty Content-Type for .../a.woff2 yields font/woff2, while a
        // reply sending text/plain keeps text/plain.
        String contentType = TextUtils.isEmpty(extractedMimeType) ? guessMimeType(url) : extractedMimeType;
        // An absent encoding becomes an empty string rather than null.
        String contentEncoding = TextUtils.isEmpty(okResponse.header("content-encoding")) ? "" : okResponse.header("content-encoding");
        //构造返回的WebResourceResponse
        if (okResponse.code() == 200) {
            // bytes() reads the whole body into memory and closes it, so the stream handed back no
            // longer depends on the network connection.
            byte[] bodyBytes = okResponse.body().bytes();
            return new WebResourceResponse(contentType, contentEncoding, okResponse.code(), "OK", responseHeader, new ByteArrayInputStream(bodyBytes));
        } else {
            // Any status other than 200, including 304 or 206, closes the response to release the
            // connection and yields null.
            okResponse.close();
            return null;
        }
    }

    /**
     * @param url 资源 URL
     * @return 对应的字体类型，其他未知类型返回 application/octet-stream
     */
    private static String guessMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // A URL without an extension gives an empty string rather than null, and it reaches the
        // default branch.
        if (extension == null) return "application/octet-stream";
        switch (extension.toLowerCase()) {
            case "woff2":
                return "font/woff2";
            case "woff":
                return "font/woff";
            case "ttf":
                return "font/ttf";
            case "otf":
                return "font/otf";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * 仅对以下域名的字体文件进行缓存
     *
     * @param request WebView 请求
     * @return true 表示是静态文件类型，否则为 false
     */
    public static boolean isCacheable(WebResourceRequest request) {
        // 检测是否是强制下载缓存
        try {
            // A request carrying either revalidation header is rejected before the host or
            // extension is examined.
            if (request.getHeaders().containsKey("If-Modified-Since")) {
                return false;
            }

            if (request.getHeaders().containsKey("If-None-Match")) {
                return false;
            }

            String url = request.getUrl().toString();
            // Uri.parse does not validate the URL; one without an authority gives a null host,
            // which is rejected below.
            String host = Uri.parse(url).getHost();

            // 检查是否在指定域名范围内，非目标域名不处理
            if (host == null || !allowedHosts.contains(host)) {
                return false;
            }

            // A query string does not hide the extension: .../a.woff2?v=3 still gives woff2.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            // 检查文件后缀是否属于支持的字体文件类型
            return ext != null && fontExtensions.contains(ext.toLowerCase());
        } catch (Throwable t) {
            // Any exception or error, such as one from a null header map or URL, is treated as not
            // cacheable.
            return false;
        }
    }
}
