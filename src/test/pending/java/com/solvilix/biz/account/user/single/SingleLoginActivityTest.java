package com.solvilix.biz.account.user.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
import com.solvilix.biz.common.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.AccountNavigator;
import app.res3.IdRes2;
import server.ApiServer;
import service.ServiceLocator;

/** The login screen, opened with the intent the account navigator gives the splash when nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
public class SingleLoginActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SingleLoginActivity openLogin() {
        Intent intent = ServiceLocator.getInstance().getService(AccountNavigator.class).getSingleLoginIntent(context);
        return Robolectric.buildActivity(SingleLoginActivity.class, intent).setup().get();
    }

    @Test
    public void homeAsksForTheProtocolThenContinues() throws Exception {
        SingleLoginActivity activity = openLogin();
        assertEquals(View.VISIBLE, activity.findViewById(IdRes2.quick_login).getVisibility());

        // other ways -> Weibo, with the protocol not yet agreed
        activity.findViewById(IdRes2.btn_other_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes2.iv_other_login_weibo).performClick();
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        protocol.findViewById(IdRes2.tv_agree).performClick();
        LoginTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // agreed: the Weibo sign-in starts, and the stand-in has no Weibo app
        assertEquals("请先安装微博", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsLogin() throws Exception {
        SingleLoginActivity activity = openLogin();
        // one-click login is not available here: the quick-login button falls back to the SMS step
        activity.findViewById(IdRes2.quick_login).performClick();
        LoginTestSupport.waitFor(() -> activity.findViewById(IdRes2.et_phone_number) != null);
        EditText phone = activity.findViewById(IdRes2.et_phone_number);
        phone.setText("13800138000");
        assertEquals("138 0013 8000", phone.getText().toString());
        activity.findViewById(IdRes2.cb_protocol_1).performClick();
        Button send = activity.findViewById(IdRes2.btn_send_sms_code);
        send.performClick();
        LoginTestSupport.waitFor(() -> server.getAccounts().lastSmsCode("13800138000") != null);
        assertTrue(!send.isEnabled());
        assertTrue(send.getText().toString().endsWith("s后 重新获取"));
        String code = server.getAccounts().lastSmsCode("13800138000");

        EditText codeInput = activity.findViewById(IdRes2.et_sms_code);
        codeInput.setText("000000".equals(code) ? "111111" : "000000");
        ShadowToast.reset();
        activity.findViewById(IdRes2.btn_sms_login).performClick();
        LoginTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(!UserSession.isLoggedIn(context));

        codeInput.setText(code);
        activity.findViewById(IdRes2.btn_sms_login).performClick();
        LoginTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(UserSession.isLoggedIn(context));
        assertEquals(server.getAccounts().findByPhone("13800138000").id, UserSession.getUserId(context));
        boolean cookieStored = false;
        for (SBCookie cookie : PersistentCookieStore.getIntance(context).getCookies()) {
            cookieStored |= cookie.name().equals("auth_token");
        }
        assertTrue(cookieStored);
        // the phone user goes on to the main screen
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
