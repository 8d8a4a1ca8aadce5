/*
 * Forwards WebView image requests through the shared OkHttp client and wraps a 200 reply as a
 * WebResourceResponse. shouldCache accepts only requests without revalidation headers, whose host
 * CacheConfig approves and whose URL extension maps to an image MIME type. Unlike the font path,
 * the body is streamed from the open response rather than buffered. A missing Content-Type becomes
 * an empty string instead of a guessed type.
 */
package net.melvinor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;
import http.CacheConfig;
import http.HttpClientProvider;

public class ImageResourceInterceptor {

    @Nullable
    public static WebResourceResponse loadResponse(Context context, WebResourceRequest request) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(request.getUrl().toString());
        for (Map.Entry<String, String> stringStringEntry : request.getHeaders().entrySet()) {
            requestBuilder.addHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
        // No body is attached, so OkHttp rejects methods that require one.
        requestBuilder.method(request.getMethod(), null);
        Request okRequest = requestBuilder.build();
        // The call is synchronous, and an IOException propagates to the caller.
        Response okResponse = HttpClientProvider.INSTANCE.getClient(context).newCall(okRequest).execute();
        //转换okResponse的headers
        Map<String, String> responseHeader = new HashMap<>();
        Headers headers = okResponse.headers();
        int size = headers.size();
        // A repeated header name keeps only its last value in the map.
        for (int i = 0; i < size; i++) {
            responseHeader.put(headers.name(i), headers.value(i));
        }
        String contentType = TextUtils.isEmpty(okResponse.header("content-type")) ? "" : okResponse.header("content-type");
        String contentEncoding = TextUtils.isEmpty(okResponse.header("content-encoding")) ? "" : okResponse.header("content-encoding");
        //构造返回的WebResourceResponse
        if (okResponse.code() == 200) {
            // The stream stays tied to the live connection and is not closed here; closing it
            // releases the connection.
            return new WebResourceResponse(contentType, contentEncoding, okResponse.code(), "OK", responseHeader, okResponse.body().byteStream());
        } else {
            // A non-200 reply is closed at once and null is returned.
            okResponse.close();
            return null;
        }
    }

    public static boolean shouldCache(WebResourceRequest request) {
        // 检测是否是强制下载缓存
        try {
            if (request.getHeaders().containsKey("If-Modified-Since")) {
                return false;
            }

            if (request.getHeaders().containsKey("If-None-Match")) {
                return false;
            }

            //检测是否是图片类型
            String ext = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
            String domain = Uri.parse(request.getUrl().toString()).getHost();
            // a.png gives image/png; an empty or unknown extension gives null, so contains throws,
            // and the catch turns that into false.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

            // The host check runs first, and a null domain is passed to CacheConfig as is.
            return CacheConfig.getInstance().isCacheableHost(domain) && mimeType.contains("image");
        } catch (Throwable t) {
            return false;
        }
    }
}
