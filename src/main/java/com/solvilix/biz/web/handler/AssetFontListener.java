package com.solvilix.biz.web.handler;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import app.webview.api.WebResourceRequest;
import app.webview.api.WebResourceResponse;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import websupport.UrlInterceptor;

public class AssetFontListener extends WebViewListenerAdapter {

    private final FontInterceptor fontInterceptor;
    private BridgeWebView webView;

    protected AssetFontListener(ActivityHost page) {
        super(page);
        this.fontInterceptor = new FontInterceptor(page.getActivity());
    }

    @Override
    public boolean canHandleUrl(String url) {
        return false;
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
        this.webView.addInterceptor(this.fontInterceptor);
    }

    private static class FontInterceptor extends UrlInterceptor {

        private final Context context;

        public FontInterceptor(Context context) {
            this.context = context;
        }

        /**
         * 根据文件名称读取assets目录下的文件，判断文件是否存在。
         */
        private boolean hasAsset(Context context, String fonId) {
            // 得到AssetManager
            AssetManager am = context.getAssets();
            String[] names = null;
            try {
                // 得到Assets目录下的所有文件名
                names = am.list("");
                // Only the root of assets is listed, so a name inside a subfolder is reported
                // missing; a failing list is printed and also counts as missing.
                for (String name : names) {
                    if (name.equals(fonId)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean matchesUrl(String url) {
            // Answers false for every URL, so requests are filtered by scheme and host in
            // interceptRequest instead.
            return false;
        }

        @Override
        public WebResourceResponse interceptRequest(BridgeWebView webView, WebResourceRequest request) {
            try {
                if (webView == null || request == null) {
                    return super.interceptRequest(webView, request);
                }
                if (!TextUtils.equals(request.getUrl().getScheme(), "solvilix.native.proxy")) {
                    return super.interceptRequest(webView, request);
                }

                if (!TextUtils.equals(request.getUrl().getHost(), "font")) {
                    return super.interceptRequest(webView, request);
                }

                final String fileFontName = request.getUrl().getPathSegments().get(0);

                if (!hasAsset(context, fileFontName)) {
                    // A missing asset returns null rather than the base interceptor's result.
                    return null;
                }

                InputStream inputStream = this.context.getAssets().open(fileFontName);
                // The MIME type comes from the URL's extension, e.g. ttf; an unknown or absent
                // extension yields a null type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(request.getUrl().toString());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                Map<String, String> headers = new HashMap<>();
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
                return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", headers, inputStream);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                Log.e("AssetFontListener", "intercept font resource failed: " + throwable.getMessage());
                Log.e("AssetFontListener", "request is : " + request.getUrl());
            }
            return super.interceptRequest(webView, request);
        }
    }
}
