/*
 * Drives AccountApiImpl on a built HostActivity against the ApiServer started by LoginTestSupport.
 * sendCode and login wrap every callback, so any outcome, a success value or an exception, lands
 * in one AtomicReference. await then pumps the main looper until that reference is set. smsLogin
 * reads the code the server recorded for the phone, so it can choose a code that is sure to be
 * wrong before logging in with the right one.
 */
package app.account.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.base.http.resp.v3.RespException;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;
import com.solvilix.biz.account.user.single.LoginTestSupport;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.ApiServer;

/**
 * The SMS login requests of the login screen, through AccountApiImpl on a screen, against the
 * stand-in server: a code is sent, a wrong code is told as 400, the right one logs in, saves the
 * user in UserSession and stores the session cookie.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountApiImplTest {

    /**
     * Gives home an empty body so a working BizActivity can be built with Robolectric to host
     * AccountApiImpl.
     */
    public static class HostActivity extends BizActivity {
        @Override
        public void home() {
        }
    }

    private ApiServer server;
    /**
     * The application context is the one UserSession and PersistentCookieStore are read from in
     * the asserts.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // the start's NetworkInitializer gives the HTTP client its user agent
        server = LoginTestSupport.startNetwork();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits up to 500 rounds of 10 ms, about 5 s. Each round idles the main looper so callbacks
     * posted there run. Any non-null value ends the wait, an error as well as a success, and an
     * empty result fails with "no answer".
     */
    private static void await(AtomicReference<?> result) throws InterruptedException {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", result.get());
    }

    @Test
    public void smsLogin() throws Exception {
        AccountApiImpl api = new AccountApiImpl(Robolectric.buildActivity(HostActivity.class).setup().get());
        // Only onSuccess stores "sent"; any error object put there fails this equality.
        assertEquals("sent", sendCode(api, "13800138000").get());
        String code = server.getAccounts().lastSmsCode("13800138000");

        // Picks a code that cannot match: "111111" when the real code is "000000", and "000000"
        // otherwise.
        AtomicReference<Object> wrong = login(api, "13800138000", "000000".equals(code) ? "111111" : "000000");
        // The cast also checks the kind of outcome: a user or a failure that is not a
        // RespException throws ClassCastException here.
        assertEquals(400, ((RespException) wrong.get()).getHttpCode());
        assertTrue(!UserSession.isLoggedIn(context));

        AtomicReference<Object> right = login(api, "13800138000", code);
        UserV3 user = (UserV3) right.get();
        assertEquals(user.getId(), UserSession.getUserId(context));
        boolean cookieStored = false;
        // The OR keeps the flag true once any stored cookie is named auth_token, whatever else the
        // store holds.
        for (SBCookie cookie : PersistentCookieStore.getIntance(context).getCookies()) {
            cookieStored |= cookie.name().equals("auth_token");
        }
        assertTrue(cookieStored);
    }

    /** Asks for an SMS code as the login screen does; "sent" or the error. */
    public static AtomicReference<Object> sendCode(AccountApiImpl api, String phone) throws InterruptedException {
        AtomicReference<Object> sent = new AtomicReference<>();
        api.sendSmsCode(phone, new AccountApi.SmsCodeCallback() {
            @Override public void onSuccess() { sent.set("sent"); }
            @Override public void onBadRequest(RespException e) { sent.set(e); }
            @Override public void onForbidden(RespException e) { sent.set(e); }
            @Override public void onFailure(Throwable e) { sent.set(e); }
        });
        await(sent);
        return sent;
    }

    /** Logs in with an SMS code as the login screen does; the user or the error. */
    public static AtomicReference<Object> login(AccountApiImpl api, String phone, String code) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        api.loginBySmsAndSync(phone, code, new AccountApi.SmsLoginCallback() {
            @Override public void onUserLoaded(UserV3 user) { result.set(user); }
            @Override public void onForbidden(RespException e) { result.set(e); }
            @Override public void onBlocked(RespException e) { result.set(e); }
            @Override public void onBadRequest(RespException e) { result.set(e); }
            @Override public void onGone(RespException e) { result.set(e); }
            @Override public void onConflict(RespException e) { result.set(e); }
            @Override public void onFailure(Throwable e) { result.set(e); }
        });
        await(result);
        return result;
    }
}
