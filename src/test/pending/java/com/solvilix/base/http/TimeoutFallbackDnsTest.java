package com.solvilix.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.UnknownHostException;

import prefs.PreferenceStore;

/**
 * The v3 API host is pointed at a name under .invalid, which the resolver never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeoutFallbackDnsTest {

    private static final String HOST = "api-test.invalid";
    private final Context context = ApplicationProvider.getApplicationContext();
    private String savedV3;

    @Before
    public void setUp() {
        savedV3 = SBClient.BASE_API_V3_URL;
        SBClient.BASE_API_V3_URL = "http://" + HOST + "/";
    }

    @After
    public void tearDown() {
        SBClient.BASE_API_V3_URL = savedV3;
        TimeoutFallbackDns.setCircuitParams(5, 30_000L);
    }

    @Test
    public void failingLookupFallsBackToTheStaleCachedAddress() throws Exception {
        PreferenceStore.putString(context, "v4_dns_cache_" + HOST,
                "127.0.0.9|" + (System.currentTimeMillis() - 1000));

        assertEquals("127.0.0.9", new TimeoutFallbackDns(context).lookup(HOST).get(0).getHostAddress());
    }

    @Test
    public void circuitOpensAfterRepeatedFailures() {
        TimeoutFallbackDns.setCircuitParams(2, 60_000L);
        TimeoutFallbackDns dns = new TimeoutFallbackDns(context);
        String last = null;
        for (int i = 0; i < 3; i++) {
            try {
                dns.lookup(HOST);
                fail();
            } catch (UnknownHostException e) {
                last = e.getMessage();
            }
        }
        assertTrue(last, last.startsWith("DNS circuit open"));
    }
}
