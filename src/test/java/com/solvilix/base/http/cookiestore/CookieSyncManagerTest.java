/*
 * Checks that cookies read from a page by a script are parsed and stored for the API host. A
 * dynamic proxy implements BridgeWebView and answers only getStringFromJs, returning null for
 * every other method, so no real web view is involved. The store is emptied first and the base URL
 * is fixed, so the lookup URI is known.
 */
package com.solvilix.base.http.cookiestore;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.SBClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import app.webview.api.BridgeWebView;

@RunWith(RobolectricTestRunner.class)
public class CookieSyncManagerTest {

    @Test
    public void pageCookiesAreStoredForTheApiHost() {
        Context context = ApplicationProvider.getApplicationContext();
        SBClient.BASE_API_URL = "http://127.0.0.1:8080/";
        PersistentCookieStore.getIntance(context).removeAll();
        // the page's script answers "a=1; b=2; token=YWJj=="
        BridgeWebView page = (BridgeWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BridgeWebView.class},
                (proxy, method, args) -> "getStringFromJs".equals(method.getName()) ? "a=1; b=2; token=YWJj==; =x" : null);

        CookieSyncManager.syncCookieToApp(context, page, "document.cookie");

        // A TreeMap sorts entries by name, so the string comparison does not depend on the store's
        // order.
        Map<String, String> cookies = new TreeMap<>();
        for (SBCookie cookie : PersistentCookieStore.getIntance(context).get(URI.create(SBClient.BASE_API_URL))) {
            cookies.put(cookie.name(), cookie.value());
        }
        assertEquals("{a=1, b=2, token=YWJj==}", cookies.toString());
    }
}
