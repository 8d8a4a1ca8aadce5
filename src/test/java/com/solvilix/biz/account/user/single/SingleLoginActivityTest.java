/*
 * Runs the real login activity under Robolectric against an ApiServer, after LoginTestSupport has
 * done the app's network and account start-up for each test. Each test clicks and types through
 * the visible step views, then waits on the main looper for a server-side effect before asserting:
 * an SMS code recorded, a toast, or a started activity. The step helper searches only the topmost
 * visible child of the step container, so an id found in several steps resolves to the one on
 * show. The bind-phone tests chain loginWithoutPhone and bindTakenPhone, then hand the rebind
 * screen's result back to the login activity by hand.
 */
package com.solvilix.biz.account.user.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import com.solvilix.biz.account.user.rebind.RebindConfirmActivity;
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
import server.ServerState;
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


    /** A view of the step on show (steps stay in the container, hidden, once shown). */
    @SuppressWarnings("unchecked")
    static <T extends View> T step(SingleLoginActivity activity, int id) {
        // Walks the children from last to first, so the most recently added visible step wins.
        // Hidden steps are skipped even when they still hold a view with the id. Returns null when
        // no visible step has it, which the waitFor loops treat as not ready yet.
        android.view.ViewGroup container = activity.findViewById(IdRes2.single_login_container);
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.findViewById(id) != null) {
                // The cast is unchecked, so a wrong type parameter fails only at the caller's
                // assignment, with a ClassCastException.
                return (T) child.findViewById(id);
            }
        }
        return null;
    }

    private SingleLoginActivity openLogin() {
        Intent intent = ServiceLocator.getInstance().getService(AccountNavigator.class).getSingleLoginIntent(context);
        // setup() runs the activity through create, start and resume, so the first step is laid
        // out when this returns.
        return Robolectric.buildActivity(SingleLoginActivity.class, intent).setup().get();
    }

    @Test
    public void homeAsksForTheProtocolThenContinues() throws Exception {
        SingleLoginActivity activity = openLogin();
        // The screen opens on the quick-login step.
        assertEquals(View.VISIBLE, step(activity, IdRes2.quick_login).getVisibility());

        // other ways -> Weibo, with the protocol not yet agreed
        step(activity, IdRes2.btn_other_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes2.iv_other_login_weibo).performClick();
        // After the click on the chooser's icon, getLatestDialog returns the protocol dialog shown
        // in response.
        Dialog protocol = ShadowDialog.getLatestDialog();
        assertTrue(protocol.isShowing());
        protocol.findViewById(IdRes2.tv_agree).performClick();
        // The sign-in reports its outcome with a toast, so the test waits for any toast and then
        // checks its exact text.
        LoginTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // agreed: the Weibo sign-in starts, and the stand-in has no Weibo app
        assertEquals("请先安装微博", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsLogin() throws Exception {
        SingleLoginActivity activity = openLogin();
        // one-click login is not available here: the quick-login button falls back to the SMS step
        step(activity, IdRes2.quick_login).performClick();
        // The SMS step is added after the click, so the test waits until step can find its phone
        // field.
        LoginTestSupport.waitFor(() -> step(activity, IdRes2.et_phone_number) != null);
        EditText phone = step(activity, IdRes2.et_phone_number);
        phone.setText("13800138000");
        // The field groups the digits 3-4-4 with spaces as they are typed: 13800138000 shows as
        // 138 0013 8000.
        assertEquals("138 0013 8000", phone.getText().toString());
        step(activity, IdRes2.cb_protocol_1).performClick();
        Button send = step(activity, IdRes2.btn_send_sms_code);
        send.performClick();
        // The code can be read from the server only once the send request has run on its
        // background thread.
        LoginTestSupport.waitFor(() -> server.getAccounts().lastSmsCode("13800138000") != null);
        assertTrue(!send.isEnabled());
        // Once the code is sent, the button is disabled and shows a countdown whose text ends with
        // the fixed suffix checked here.
        assertTrue(send.getText().toString().endsWith("s后 重新获取"));
        String code = server.getAccounts().lastSmsCode("13800138000");

        EditText codeInput = step(activity, IdRes2.et_sms_code);
        // A code sure to differ from the issued one: 111111 if that was 000000, otherwise 000000.
        codeInput.setText("000000".equals(code) ? "111111" : "000000");
        // Clears earlier toasts, so the wait below ends only on the toast from this failed login.
        ShadowToast.reset();
        step(activity, IdRes2.btn_sms_login).performClick();
        LoginTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The wrong code leaves nobody logged in.
        assertTrue(!UserSession.isLoggedIn(context));

        codeInput.setText(code);
        step(activity, IdRes2.btn_sms_login).performClick();
        // A started activity is the sign that the login has finished.
        LoginTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(UserSession.isLoggedIn(context));
        assertEquals(server.getAccounts().findByPhone("13800138000").id, UserSession.getUserId(context));
        boolean cookieStored = false;
        // ORs over every stored cookie, so the flag ends true if any of them is named auth_token.
        for (SBCookie cookie : PersistentCookieStore.getIntance(context).getCookies()) {
            cookieStored |= cookie.name().equals("auth_token");
        }
        assertTrue(cookieStored);
        // the phone user goes on to the main screen
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // leaving the SMS step for the password step takes the SMS view out of the screen
        step(activity, IdRes2.tv_switch_login).performClick();
        // findViewById searches the whole activity, so null here shows that the SMS view was
        // removed and not just hidden. By contrast, step skips hidden steps.
        assertNull(activity.findViewById(IdRes2.et_sms_code));
        assertNotNull(step(activity, IdRes2.et_password));
    }

    private void openPasswordStep(SingleLoginActivity activity) {
        // Picks the chooser icon that leads to the password step, then idles the main looper so
        // the new step is shown before anything is typed into it.
        step(activity, IdRes2.btn_other_login).performClick();
        ShadowDialog.getLatestDialog().findViewById(IdRes2.iv_other_login_bay).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * If no visible step holds the id, step returns null and this throws a NullPointerException.
     */
    private static void type(SingleLoginActivity activity, int id, String text) {
        ((EditText) step(activity, id)).setText(text);
    }

    @Test
    public void passwordLogin() throws Exception {
        // bob has a phone and a second factor, so the login needs all three fields, and his id can
        // be looked up by phone afterwards.
        server.getAccounts().addUser("13700137000", "bob", "secret").twoFactor("123456");
        SingleLoginActivity activity = openLogin();
        openPasswordStep(activity);
        type(activity, IdRes2.et_account, "bob");
        // leaving the account field asks whether the account needs a second factor
        View account = step(activity, IdRes2.et_account);
        // Calling the listener with hasFocus false has the same effect as the field losing focus.
        // The 2FA field appears only once the server answers that it is required.
        account.getOnFocusChangeListener().onFocusChange(account, false);
        LoginTestSupport.waitFor(() -> step(activity, IdRes2.text_input_layout_2fa).getVisibility() == View.VISIBLE);
        type(activity, IdRes2.et_password, "secret");
        type(activity, IdRes2.et_2fa, "123456");
        step(activity, IdRes2.cb_protocol_2).performClick();
        step(activity, IdRes2.btn_password_login).performClick();
        LoginTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(server.getAccounts().findByPhone("13700137000").id, UserSession.getUserId(context));

        // forgot password opens its web page
        step(activity, IdRes2.tv_forget_password).performClick();
        // The started activity carries the page address in its url extra, with the immersive-mode
        // query parameter appended.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://web.example/account/forgot-password?solvilix_immersive_mode=true",
                page.getStringExtra("url"));
    }

    /** A password account without a phone is led to BIND_PHONE after its login. */
    private SingleLoginActivity loginWithoutPhone() throws Exception {
        server.getAccounts().addUser(null, "alice", "secret");
        SingleLoginActivity activity = openLogin();
        openPasswordStep(activity);
        type(activity, IdRes2.et_account, "alice");
        type(activity, IdRes2.et_password, "secret");
        step(activity, IdRes2.cb_protocol_2).performClick();
        step(activity, IdRes2.btn_password_login).performClick();
        // The enter button belongs to the bind step, so waiting for it covers both the login
        // finishing and the step being shown.
        LoginTestSupport.waitFor(() -> step(activity, IdRes2.enter) != null);
        return activity;
    }

    /** BIND_PHONE with the phone of a deactivating account: the 409 opens the rebind screen. */
    private Intent bindTakenPhone(SingleLoginActivity activity) throws Exception {
        // Reuses the owner if the number already exists on the server and adds carol otherwise, so
        // the helper works whether or not that account is there.
        ServerState.User owner = server.getState().findUserByMobile("13900139000");
        if (owner == null) {
            server.getAccounts().addUser("13900139000", "carol", "x");
            owner = server.getState().findUserByMobile("13900139000");
        }
        // Set directly on the server's state object, so it applies to the next bind request
        // without any API call.
        owner.isDeactivating = true;
        type(activity, IdRes2.et_phone_number, "13900139000");
        step(activity, IdRes2.cb_protocol).performClick();
        step(activity, IdRes2.btn_send_sms_code).performClick();
        LoginTestSupport.waitFor(() -> server.getAccounts().lastSmsCode("13900139000") != null);
        type(activity, IdRes2.et_sms_code, server.getAccounts().lastSmsCode("13900139000"));
        step(activity, IdRes2.enter).performClick();
        LoginTestSupport.waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            // Waits until the next started activity is the rebind screen itself, not just any
            // activity.
            return next != null && RebindConfirmActivity.class.getName().equals(next.getComponent().getClassName());
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bindPhoneConflictThenAbandon() throws Exception {
        SingleLoginActivity activity = loginWithoutPhone();
        Intent rebind = bindTakenPhone(activity);
        // The rebind intent names the current owner of the number.
        assertEquals("carol", rebind.getStringExtra("nickname"));

        RebindConfirmActivity confirm = Robolectric.buildActivity(RebindConfirmActivity.class, rebind).setup().get();
        confirm.findViewById(com.velrator.goods.R.id.biz_rebind_btn_abandon).performClick();
        assertTrue(confirm.isFinishing());
        assertTrue(shadowOf(confirm).getResultIntent().getBooleanExtra("abandoned", false));
        // Robolectric does not deliver the result by itself, so the confirm screen's code and
        // intent are passed to the login activity as an activity result.
        shadowOf(activity).receiveResult(rebind, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        // the skippable bind step goes on to the main screen
        LoginTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // After the rebind is abandoned, the number still belongs to carol.
        assertEquals("13900139000", server.getAccounts().findByPhone("13900139000").mobile);
        assertEquals("carol", server.getAccounts().findByPhone("13900139000").nickname);
    }

    @Test
    public void bindPhoneConflictThenRebind() throws Exception {
        SingleLoginActivity activity = loginWithoutPhone();
        Intent rebind = bindTakenPhone(activity);

        RebindConfirmActivity confirm = Robolectric.buildActivity(RebindConfirmActivity.class, rebind).setup().get();
        // Continue leads to the form where the number and a code are entered. The protocol box is
        // ticked before submit.
        confirm.findViewById(com.velrator.goods.R.id.biz_rebind_btn_continue).performClick();
        ((EditText) confirm.findViewById(com.velrator.goods.R.id.biz_rebind_phone_input)).setText("13900139000");
        confirm.findViewById(com.velrator.goods.R.id.biz_rebind_cb_protocol).performClick();
        // the code sent a moment ago for the bind is still good (the stand-in sends one a minute)
        ((EditText) confirm.findViewById(com.velrator.goods.R.id.biz_rebind_code_input)).setText(server.getAccounts().lastSmsCode("13900139000"));
        confirm.findViewById(com.velrator.goods.R.id.biz_rebind_btn_submit).performClick();
        // The confirm screen finishes once the server has answered the submit.
        LoginTestSupport.waitFor(confirm::isFinishing);
        assertTrue(shadowOf(confirm).getResultIntent().getBooleanExtra("rebind_success", false));
        // the phone moved to the logged-in account
        assertEquals(UserSession.getUserId(context), server.getAccounts().findByPhone("13900139000").id);
        // The result is passed back by hand again, after which the login activity goes on to start
        // the next screen.
        shadowOf(activity).receiveResult(rebind, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        LoginTestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }
}
