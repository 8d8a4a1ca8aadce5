/*
 * Both tests run against a server started by LoginTestSupport. logout first signs a user in
 * through AccountApiImpl, using the SMS code the server recorded, and takes the auth_token cookie.
 * It opens the logout URL, waits for the logout broadcast, and then checks that the local session,
 * the server's session and the cookie are all gone. smsSend opens the send URL and waits until the
 * server records a code for that number.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.biz.account.user.single.LoginTestSupport;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import app.account.api.AccountApiImpl;
import app.account.api.AccountApiImplTest;
import app.runtime.AppRuntime;
import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** The page's account calls, to the handlers the account start-up registers (LoginWebSetup); the one-step bind is in OneStepBindPhoneListenerTest. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebHandlersTest {

    /**
     * The host screen for these pages; home() is left empty.
     */
    public static class HostActivity extends BizActivity {
        @Override
        public void home() {
        }
    }

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which is stopped after it.
        server = LoginTestSupport.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logout() throws Exception {
        // The sign-in runs through its own host activity, separate from the page's.
        AccountApiImpl api = new AccountApiImpl(
                Robolectric.buildActivity(AccountApiImplTest.HostActivity.class).setup().get());
        AccountApiImplTest.sendCode(api, "13800138000");
        // The code comes from the server's record, so the login uses the code that was actually
        // sent.
        AccountApiImplTest.login(api, "13800138000", server.getAccounts().lastSmsCode("13800138000"));
        String session = null;
        // The loop keeps the value of the last cookie named auth_token; if there is none, session
        // stays null.
        for (com.solvilix.base.http.cookiestore.SBCookie cookie : PersistentCookieStore.getIntance(context).getCookies()) {
            session = cookie.name().equals("auth_token") ? cookie.value() : session;
        }
        // The server has to know the session beforehand, so the null check after logout shows that
        // logout removed it.
        assertNotNull(server.getState().userIdForSession(session));
        TestPage page = new TestPage(HostActivity.class, new Intent(), SessionListener.class);
        assertTrue(page.open("solvilix.native.app://account/logout"));
        // The test waits for a broadcast whose int extra cmd equals CMD_LOGOUT; a broadcast
        // without that extra reads as 0 and does not match.
        LoginTestSupport.waitFor(() -> shadowOf((android.app.Application) context).getBroadcastIntents().stream()
                .anyMatch(command -> command.getIntExtra("cmd", 0) == AppRuntime.CMD_LOGOUT));
        // Logout is checked in three places: the local session, the server's session table and the
        // cookie store.
        assertFalse(UserSession.isLoggedIn(context));
        assertNull(server.getState().userIdForSession(session));
        for (com.solvilix.base.http.cookiestore.SBCookie cookie : PersistentCookieStore.getIntance(context).getCookies()) {
            assertFalse(cookie.name().equals("auth_token"));
        }
    }

    @Test
    public void smsSend() throws Exception {
        TestPage page = new TestPage(HostActivity.class, new Intent(), SmsListener.class);
        assertTrue(page.open("solvilix.native.app://bayuser/v2/sms/send?phone_number=13800138000"));
        // Success is judged only from the server's side, by a code appearing for the number.
        LoginTestSupport.waitFor(() -> server.getAccounts().lastSmsCode("13800138000") != null);
    }
}
