/*
 * Checks that AbTestClient learns a group from the server and keeps it. A getGroup before any
 * fetch returns the given default. getVariant then fetches the server's value and blocks on it,
 * after which getGroup returns the kept "enable". A key with no group on the server yields the
 * default passed in. The order of the three asserts matters.
 */
package abtest;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AbTestClientTest {

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void variantComesFromTheServerAndIsKeptForLaterReads() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        server = ApiServer.start();
        // The static base URL must point at the local server before the network is initialised, so
        // the fetch goes there.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // as GoodsSkeletonApp configures it
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig().setIPv4First(),
                context.getPackageName()).init(context);
        server.getState().setAbGroup("bgasi", "enable");

        // Nothing has been fetched yet, so the stored group is absent and the default "disable"
        // comes back.
        assertEquals("disable", AbTestClient.getGroup(context, "bgasi", "disable"));
        assertEquals("enable", AbTestClient.getVariant(context, "bgasi", "disable").toBlocking().single());
        assertEquals("enable", AbTestClient.getGroup(context, "bgasi", "disable"));
        // no group on the server: the default
        assertEquals("old", AbTestClient.getVariant(context, "htwux", "old").toBlocking().single());
    }
}
