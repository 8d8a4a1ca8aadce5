/*
 * Checks which activation events the dispatcher reports to the advert endpoint of an ApiServer,
 * reading them back from the server's recorded activations. setUp points both SBClient base URLs
 * at the server and sets the app channel. The dispatcher helper builds the same five activators
 * for each start. The test runs a first start, then a second start of the same install, then a
 * login of a user who joined today, and counts the events on one channel after each.
 */
package com.solvilix.biz.advert.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.solvilix.base.http.SBClient;
import com.solvilix.biz.account.user.sdk.v3bay.UserV3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.activation.ActivationStore;
import events.RegisterEvent;
import identity.AppIdentity;
import server.AdvertHandler;
import server.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The activators as GoodsSkeletonApp builds them, run on the
 * OAID signal of an install on the xiaomi channel (no OAID on this device, so null).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationDispatcherTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // Both base URLs are static fields, so requests built on SBClient go to this server.
        SBClient.BASE_API_URL = server.getBaseUrl();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        AppIdentity.setChannel(context, "xiaomi-channel");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivationDispatcher dispatcher() {
        List<ActivationDispatcher.ActivationCallback> activators = new ArrayList<>();
        activators.add(new ActivationDispatcher.HonorActivator(true));
        activators.add(new ActivationDispatcher.HuaweiActivator());
        activators.add(new ActivationDispatcher.VivoActivator(VivoActivateHelper.AppInfo.GoodsAppInfo));
        activators.add(new ActivationDispatcher.XiaomiActivator(new EmiActivateHelper.EmiInfo()
                .setImei("YOUR_EMI_APP_ID").setOaid("YOUR_EMI_ACCOUNT_ID").setOptOut(false)));
        activators.add(new ActivationDispatcher.OppoActivator());
        return new ActivationDispatcher(activators);
    }

    /**
     * Polls up to 100 times, 50 ms apart, idling the main looper each time, until at least the
     * expected number of events is recorded. It then waits another 200 ms and reads again, so a
     * late event still shows up. The second start asks for 3 but expects 2, so there the poll runs
     * all 100 rounds, about 5 seconds.
     */
    private List<String> xiaomiEvents(int expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events().size() >= expected) {
                break;
            }
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return events();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (AdvertHandler.Activation a : server.getAdvert().getActivations()) {
            if (a.channel.equals("xiaomi")) {
                // Keeps only the event parameter: a query holding event=APP_ACTIVE&x=1 yields
                // APP_ACTIVE. A query with no event= match is kept whole, because replaceAll
                // leaves it unchanged.
                events.add(a.query.replaceAll(".*event=([A-Z_]+).*", "$1"));
            }
        }
        return events;
    }

    @Test
    public void installIsReportedOnceAndATodayRegisteredLoginAsRegister() throws Exception {
        ActivationDispatcher dispatcher = dispatcher();
        dispatcher.initWhenOAIDReady(context, null);
        // The first start is expected to send exactly two events on that channel.
        assertEquals(2, xiaomiEvents(2).size());
        // Waits, up to 100 rounds of 50 ms, until both stored flags are set, so the second start
        // sees the install as already reported.
        for (int i = 0; i < 100 && (ActivationStore.isNotActivated(context, "pref_emi_activated")
                || ActivationStore.isNotActivated(context, "pref_emi_activated_new")); i++) {
            Thread.sleep(50);
        }

        // a later start of the same install: the stored flags stop a second report
        dispatcher().initWhenOAIDReady(context, null);
        // Asking for 3 while expecting 2 makes the poll wait its full length, showing that no
        // third event arrives.
        assertEquals(2, xiaomiEvents(3).size());

        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Snake-case naming maps the date_joined key onto the user model, giving a user who joined
        // today at 09:00.
        UserV3 user = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                .fromJson("{\"id\":\"7\",\"date_joined\":\"" + today + " 09:00:00\"}", UserV3.class);
        RegisterEvent.trackLogin(context, user);
        List<String> events = xiaomiEvents(3);
        assertTrue(events.contains("APP_ACTIVE"));
        assertTrue(events.contains("APP_ACTIVE_NEW"));
        // The register event comes third on the channel, after the two install events.
        assertEquals("APP_REGISTER", events.get(2));
    }
}
