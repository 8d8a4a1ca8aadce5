/*
 * Each test starts a local ApiServer, switches teenager mode on and opens the same startapp URL
 * through a TestPage that carries the guard listener. The first test sets the A/B group, polls for
 * an activity started for result, and checks that it targets TeenagerLockActivity. It then drives
 * that screen with the stored password and passes its OK result back to the container, expecting
 * the original URL to be launched. The second test leaves the group unset and polls for a plain
 * VIEW intent instead.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.payment.guard.AlipayStartAppTeenagerGuardListener;
import com.solvilix.biz.teenager.TeenagerLockActivity;
import com.velrator.goods.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import prefs.PreferenceStore;
import server.ApiServer;

/**
 * A page's Alipay startapp link while teenager mode is on, with the server's A/B group "bgasi"
 * set to enable: the teenager unlock screen comes first, Alipay after the unlock.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayGuardTest {

    /**
     * Assigned only in startServer and stopped in tearDown, so every test has to call startServer
     * before anything else.
     */
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The order matters: the server must be running before its URL is copied into SBClient, and
     * networking is initialized after that. The returned context is not used by either test.
     */
    private Context startServer() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        server = ApiServer.start();
        // This is a static field, so it has to be assigned before the page opens its link, or
        // requests go to the configured host instead.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                context.getPackageName()).init(context);
        // Teenager mode is on in both tests, so the second test shows that teenager mode alone,
        // without the A/B group, does not bring up the lock screen.
        PreferenceStore.putBoolean(context, "key_teenager_mode_enabled", true);
        return context;
    }

    @Test
    public void alipayStartAppAsksForTheUnlockScreenFirst() throws Exception {
        startServer();
        // The group is set before the page opens the link, so it is already in place when the
        // guard runs.
        server.getState().setAbGroup("bgasi", "enable");

        TestPage p = new TestPage(TestBizActivity.class, new Intent(), AlipayStartAppTeenagerGuardListener.class);
        assertTrue(p.open("alipays://platformapi/startapp?appId=20000067"));

        // The loop makes up to 100 passes of 50 ms, about 5 seconds in all, and idles the main
        // looper on each pass so work posted back from other threads can run. If nothing starts,
        // started stays null and the next line fails with a NullPointerException.
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(p.activity).getNextStartedActivityForResult();
        }
        assertEquals(TeenagerLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1001, started.requestCode);
        assertEquals("payment", started.intent.getStringExtra("extra_biz_id"));

        // the right teenager password unlocks payment, and Alipay opens
        PreferenceStore.putString(p.activity, "key_teenager_mode_password", "1234");
        // The lock screen is built from the exact intent the guard started, so it receives its
        // extras; the password was stored just before so the screen can check it.
        TeenagerLockActivity lock = Robolectric.buildActivity(TeenagerLockActivity.class, started.intent).setup().get();
        ((EditText) lock.findViewById(R.id.teenager_lock_password)).setText("1234");
        lock.findViewById(R.id.teenager_lock_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The lock screen was built on its own, so its result does not reach the page by itself;
        // the test hands it back under the same request code 1001 with no data.
        p.container.dispatchActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("alipays://platformapi/startapp?appId=20000067",
                shadowOf(p.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheExperimentAlipayOpensDirectly() throws Exception {
        startServer();
        // Nothing sets the A/B group here, so the guard lets the link through.
        String url = "alipays://platformapi/startapp?appId=20000067";
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), AlipayStartAppTeenagerGuardListener.class);
        assertTrue(p.open(url));

        // This uses the same polling as above, but waits for a plain started activity rather than
        // one started for result.
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(p.activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }
}
