/*
 * Runs the boot steps in their real order against a local ApiServer that puts the user in the
 * "maxec" group: network, then the DeviceInitializer that starts the analytics SDK, then
 * AnalyticsInitializer. The two shadows make the storage services return fixed sizes. The test
 * then polls the SDK's tracked events for the storage-size event and checks the reported numbers
 * against the shadowed byte counts.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.ShadowStorageStatsManager;

import java.io.File;
import java.util.UUID;

import device.DeviceInitializer;
import server.ApiServer;

/**
 * The storage-size report started by the analytics boot step, for a user in the "maxec" experiment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnalyticsInitializerTest.DeviceStorage.class, AnalyticsInitializerTest.DeviceStorageStats.class})
public class AnalyticsInitializerTest {

    /** The device's storage: the app's data lies on the internal volume. */
    @Implements(StorageManager.class)
    public static class DeviceStorage extends ShadowStorageManager {
        /**
         * Every path maps to the default volume, so the stats query that follows is always made
         * for that UUID.
         */
        @Implementation
        protected UUID getUuidForPath(File path) {
            return StorageManager.UUID_DEFAULT;
        }
    }

    /** What the device reports this app to use: 12 MB code, 34 MB data, 5 MB cache. */
    @Implements(StorageStatsManager.class)
    public static class DeviceStorageStats extends ShadowStorageStatsManager {
        /**
         * Ignores both the UUID and the uid and returns the same three sizes for any query, so the
         * report's values are fully known.
         */
        @Implementation
        protected StorageStats queryStatsForUid(UUID storageUuid, int uid) {
            StorageStats stats = new StorageStats();
            stats.codeBytes = 12_000_000L;
            stats.dataBytes = 34_000_000L;
            stats.cacheBytes = 5_000_000L;
            return stats;
        }
    }

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storageSizeIsReportedForTheExperimentsUsers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();
        // The group is set before boot, so the analytics step finds the user in the experiment
        // when it asks the server.
        server.getState().setAbGroup("maxec", "enable");
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        // the start: network, then the analytics SDK (DeviceInitializer), then this step
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig(), app.getPackageName()).init(app);
        DeviceInitializer device = new DeviceInitializer("stable64", "https://sa.example/sa", "goods");
        device.init(app);
        // init comes before initWhenPrivacyAccepted, as at app start; the SDK must be running
        // before AnalyticsInitializer can track through it.
        device.initWhenPrivacyAccepted(app);

        new AnalyticsInitializer().initWhenPrivacyAccepted(app);

        JSONObject report = null;
        // Up to 150 polls of 100 ms, about 15 s, leaving margin past the 10 s delay. The loop
        // stops once a report is found, and if several matching events exist the last one scanned
        // is kept.
        for (int i = 0; i < 150 && report == null; i++) { // the report waits 10 s after the start
            Thread.sleep(100);
            for (JSONObject event : SensorsDataAPI.sharedInstance().getTrackedEvents()) {
                if ("arch-app_storage_size_android".equals(event.optString("event"))) {
                    report = event.optJSONObject("properties");
                }
            }
        }
        assertNotNull(report);
        // The sizes come back in millions of bytes: 12_000_000 is 12, 34_000_000 is 34 and
        // 5_000_000 is 5.
        assertEquals(12, report.getLong("storage_size_app_int"));
        assertEquals(34, report.getLong("storage_size_data_int"));
        assertEquals(5, report.getLong("storage_size_cache_int"));
    }
}
