/*
 * Checks the persistent cookie store used by SBCookieJar. Cookies set by a server response are
 * kept, sent on the next request and survive a reload from preferences. An expired cookie is
 * removed both from memory and from the preferences file. setUp clears the store's static
 * singleton by reflection so each test builds a fresh store, then starts a local ApiServer that
 * the first test calls.
 */
package com.solvilix.base.http.cookiestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import server.ApiServer;
import server.ServerState;

@RunWith(RobolectricTestRunner.class)
public class SBCookieJarTest {

    private ApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // a fresh store for this test's application
        Field instance = PersistentCookieStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null drops any store kept from an earlier test, so the next
        // getIntance call creates a new one.
        instance.set(null, null);
        context = ApplicationProvider.getApplicationContext();
        server = ApiServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cookiesSetByAResponseAreStoredAndSentBack() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new SBCookieJar(PersistentCookieStore.getIntance(context)))
                .build();
        String url = server.getBaseUrl() + "api/v3/users/me";
        // The first 401 answer sets the CSRF cookie. The second request is made only so the
        // recorded headers show that cookie being sent back.
        try (Response first = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(401, first.code());
        }
        try (Response second = client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(401, second.code());
        }

        List<ServerState.RecordedRequest> requests = server.getState().getRequests();
        // Index 1 is the second request, and its cookie header carries the token stored from the
        // first answer.
        String token = requests.get(1).cookies.get(ServerState.CSRF_COOKIE);
        assertNotNull(token);
        // kept across a reload of the store from its preferences
        PersistentCookieStore.getIntance(context).loadAllFromPersistence();
        assertEquals(token, PersistentCookieStore.getIntance(context)
                .get(URI.create(server.getBaseUrl())).get(0).value());
    }

    @Test
    public void expiredCookieIsPurgedFromStoreAndPreferences() {
        PersistentCookieStore store = PersistentCookieStore.getIntance(context);
        URI api = URI.create(server.getBaseUrl());
        // The expiry is one second in the past, so the cookie is already expired when it is added.
        Cookie expired = new Cookie.Builder().name("sessionid").value("old")
                .domain("127.0.0.1").path("/").expiresAt(System.currentTimeMillis() - 1000).build();
        store.add(api, new SBCookie(expired));

        assertTrue(store.get(api).isEmpty());
        // The map keeps an entry for the URI, but its list is empty, and no keys are left in the
        // preferences file.
        assertTrue(store.getAllCookiesByUri().values().iterator().next().isEmpty());
        assertTrue(context.getSharedPreferences("sb_cookie_store", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
