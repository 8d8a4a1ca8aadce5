/*
 * Drives the app's AccountService interface through a real Retrofit and OkHttp stack, against an
 * ApiServer that is started fresh for each test, so each assertion checks how the client's models
 * read the server's responses. setUp builds the client, whose cookie jar and CSRF interceptor
 * share the cookies list. It then makes one request so that a CSRF cookie is held before any test
 * posts. The body and failure helpers build JSON request bodies and turn an expected HTTP error
 * into its status code. The password test ends by sending the fetched user through RegisterEvent
 * and reading it back from a broadcast.
 */
package com.solvilix.biz.account.user.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.solvilix.base.http.Model;
import com.solvilix.base.http.converts.gson.GsonConverterFactory;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import events.RegisterEvent;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import server.ApiServer;

/**
 * The account endpoints as the app's AccountService and models read them: the 2FA check and
 * password login of PASSWORD, the SMS code rule of SMS, and the login event a register report
 * rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    private ApiServer server;
    private AccountService service;
    /**
     * Shared by the cookie jar and the interceptor. Every response's cookies are appended, so a
     * later cookie with the same name sits after the earlier one, and the interceptor's loop keeps
     * the last csrftoken it meets.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // the app's client keeps cookies and echoes the CSRF cookie in X-CSRFToken
        OkHttpClient client = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override public void saveFromResponse(HttpUrl url, List<Cookie> list) { cookies.addAll(list); }
                    // Hands every stored cookie to every URL, which works here because the base
                    // URL of every call is the one server's.
                    @Override public List<Cookie> loadForRequest(HttpUrl url) { return cookies; }
                })
                .addInterceptor(chain -> {
                    // Until a csrftoken cookie has been saved, the header goes out with no token
                    // in it. The request at the end of setUp is the one that gets the cookie.
                    String csrf = "";
                    for (Cookie c : cookies) if (c.name().equals("csrftoken")) csrf = c.value();
                    return chain.proceed(chain.request().newBuilder().header("X-CSRFToken", csrf).build());
                })
                .build();
        // Each call returns an Observable through the RxJava adapter, and the tests block on it
        // with toBlocking().first().
        service = new Retrofit.Builder().baseUrl(server.getBaseUrl()).client(client)
                .addConverterFactory(GsonConverterFactory.create(Model.gson()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build().create(AccountService.class);
        // Must run before the first POST of any test. Its result is discarded.
        service.fetchOneClickGrayScale().toBlocking().first(); // hands out the CSRF cookie
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes alternating keys and values: body("a", "1", "b", "2") gives {"a":"1","b":"2"}. A
     * repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException
     * when it reads pairs[i + 1].
     */
    private static JsonObject body(String... pairs) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) json.addProperty(pairs[i], pairs[i + 1]);
        return json;
    }

    /**
     * Blocks on the request and returns the status of the HttpException it raises. A success fails
     * the test, and any other exception is not caught.
     */
    private static int failure(rx.Observable<?> request) {
        try {
            request.toBlocking().first();
        } catch (HttpException e) {
            return e.code();
        }
        throw new AssertionError("request succeeded");
    }

    @Test
    public void passwordLoginWithTwoFactor() throws Exception {
        // The first argument is the phone number, null here. bob is never added, yet the check
        // below expects him to need no second factor.
        server.getAccounts().addUser(null, "ann", "secret").twoFactor("246810");
        assertTrue(service.checkMultiFactorAuth("ann").toBlocking().first().getRequire2fa());
        assertFalse(service.checkMultiFactorAuth("bob").toBlocking().first().getRequire2fa());

        // The expected codes separate three cases: 444 for a wrong password, 403 for the right
        // password without the second-factor code, and success only once code 246810 is included.
        assertEquals(444, failure(service.loginByPassword(body("username", "ann", "password", "wrong"))));
        assertEquals(403, failure(service.loginByPassword(body("username", "ann", "password", "secret"))));
        UserV3 user = service.loginByPassword(body("username", "ann", "password", "secret", "code", "246810"))
                .toBlocking().first();
        assertEquals("ann", user.getUsername());
        // the session cookie now names ann, who has no phone: the screen goes on to BIND_PHONE
        UserDetail me = service.fetchCurrentUser().toBlocking().first();
        assertEquals(user.getId(), me.getId());
        // An empty socials list is how an account without a phone shows up. After a mobile login,
        // the SMS test finds a "phone" provider here instead.
        assertTrue(me.getSocials().isEmpty());

        // the login event carries the user; a register report reads "registered today" from it
        Context context = ApplicationProvider.getApplicationContext();
        // Filled by the receiver only when the broadcast is delivered. The main looper is idled
        // before the list is read, so the event sent by trackLogin has arrived by then.
        List<RegisterEvent> received = new ArrayList<>();
        RegisterEvent.register(context, new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { received.add(new RegisterEvent(intent)); }
        });
        RegisterEvent.trackLogin(context, me);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(user.getId(), received.get(0).user.getId());
        // ann was created on the server during this test, so her join date falls on today and the
        // event's user is expected to count as registered today.
        assertTrue(received.get(0).user.isTodayRegister());
    }

    @Test
    public void smsCodeIsIssuedCheckedAndUsedOnce() {
        // The JSON body {"mobile":"13800138000"} is reused for both sends.
        JsonObject phone = body("mobile", "13800138000");
        service.sendSmsCode(phone).toBlocking().first();
        // A second send to the same number straight after the first is expected to be refused with
        // 429. The code from the first send stays valid.
        assertEquals(429, failure(service.sendSmsCode(phone)));
        String code = server.getAccounts().lastSmsCode("13800138000");
        // Picks a six-digit code sure to differ from the real one: 111111 if the issued code is
        // 000000, otherwise 000000. This way the 400 always comes from a wrong code.
        assertEquals(400, failure(service.loginByMobile(body("mobile", "13800138000", "code", "000000".equals(code) ? "111111" : "000000"))));

        UserV3 user = service.loginByMobile(body("mobile", "13800138000", "code", code)).toBlocking().first();
        assertEquals("phone", service.fetchCurrentUser().toBlocking().first().getSocials().get(0).getProviderName());
        // The mobile login made an account for that number, and its id is the one the login
        // returned.
        assertEquals(user.getId(), server.getAccounts().findByPhone("13800138000").id);
        // Reusing the code that just logged in is expected to fail with 400, so each code works
        // once.
        assertEquals(400, failure(service.loginByMobile(body("mobile", "13800138000", "code", code))));
    }
}
