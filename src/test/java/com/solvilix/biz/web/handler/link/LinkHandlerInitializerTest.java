/*
 * Checks that the link handler's start-up step fetches the external-link whitelist from the API
 * server and stores it in preferences. It also checks that a second start on the same day sends no
 * second request. The server gets a whitelist entry first, and the ExternalLinkManager singleton
 * is cleared by reflection so it is made again for this test's context.
 */
package com.solvilix.biz.web.handler.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.web.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.PreferenceStore;
import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class LinkHandlerInitializerTest {

    @Test
    public void whiteListIsFetchedFromTheServerOnceADay() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        ApiServer server = StandIn.get();
        server.getWeb().addWhiteListEntry("help.partner.example/faq");
        // as in a fresh process: the manager is made for this test's application
        java.lang.reflect.Field instance = ExternalLinkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        new LinkHandlerInitializer().initWhenPrivacyAccepted(context);
        String stored = "";
        // The fetch does not finish on the test thread. The loop polls up to 100 times at 50 ms,
        // about 5 s, until the stored whitelist is non-empty.
        for (int i = 0; i < 100 && stored.isEmpty(); i++) {
            Thread.sleep(50);
            stored = PreferenceStore.getString(context, "external_link_white_list", "");
        }
        assertTrue(stored, stored.contains("help.partner.example/faq"));

        // The second start comes right after the first, so it falls on the same day. After a 200
        // ms pause the server must have seen the whitelist path only once.
        new LinkHandlerInitializer().initWhenPrivacyAccepted(context);
        Thread.sleep(200);
        assertEquals(1, server.getState().getRequests().stream()
                .filter(r -> r.path.equals("/api/v1/app/external_link/white_list/")).count());
    }
}
