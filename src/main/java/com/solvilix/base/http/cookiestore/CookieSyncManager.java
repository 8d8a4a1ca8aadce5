package com.solvilix.base.http.cookiestore;

import android.content.Context;

import com.solvilix.base.http.SBClient;

import java.net.URI;

import okhttp3.Cookie;

import org.apache.commons.lang.StringUtils;

import app.webview.api.BridgeWebView;

public class CookieSyncManager {

    /**
     * Expects a string like "a=1; b=2" from the JavaScript function and stores each pair on path
     * "/" for the API base URI, on its host. StringUtils.split drops empty tokens, so entries like "a=" or "=b"
     * are skipped; only the first "=" separates name from value, so "a=b=c" has the value "b=c".
     */
    public static void syncCookieToApp(Context context, BridgeWebView bridgeWebView, String cookieJsFunc) {
        String cookieStr = bridgeWebView.getStringFromJs(cookieJsFunc);
        if (StringUtils.isBlank(cookieStr)) return;
        String[] cookieArr = cookieStr.split(";");
        for (String c : cookieArr) {
            String[] pairs = StringUtils.split(StringUtils.trimToEmpty(c), "=", 2);
            if (pairs != null && pairs.length == 2) {
                PersistentCookieStore cookieStore = PersistentCookieStore.getIntance(context);
                Cookie.Builder builder = new Cookie.Builder()
                        .name(StringUtils.trim(pairs[0]))
                        .value(StringUtils.trim(pairs[1]))
                        .domain(URI.create(SBClient.BASE_API_URL).getHost())
                        .path("/");
                cookieStore.add(URI.create(SBClient.BASE_API_URL), new SBCookie(builder.build()));
            }
        }
    }
}
