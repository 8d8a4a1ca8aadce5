package analytics;

import android.content.Context;

import abtest.AbTestClient;
import startup.Initializer;
import storage.StorageStatsChecker;

/**
 * Boot step of the analytics area. The analytics SDK itself is started by device.DeviceInitializer (skipped in
 * debug builds) and the channel by {@link ChannelInitializer}. Once privacy is accepted this step starts the
 * daily storage-size report, which goes to the users in the "maxec" experiment: their group is fetched now and
 * read by the report after its delay.
 */
public class AnalyticsInitializer implements Initializer {

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        AbTestClient.refresh(context, "maxec");
        StorageStatsChecker.INSTANCE.startCollection(context, false);
    }
}
