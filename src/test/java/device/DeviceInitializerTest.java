/*
 * Runs DeviceInitializer through its start stages on one Application: init, privacy accepted, then
 * the OAID-ready stage twice with a null argument. It then counts the arch-cpu_abi events the
 * analytics SDK tracked. Exactly one must exist and carry the app's package name, so the second
 * OAID stage must not track the ABI again.
 */
package device;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The device initializer as GoodsSkeletonApp registers
 * it (DeviceInitializer): start, privacy accepted, then the OAID signal on two starts of one install.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInitializerTest {

    @Test
    public void abiIsTrackedOncePerInstall() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceInitializer initializer = new DeviceInitializer("stable64",
                "https://sa.example/sa?project=production&token=YOUR_SA_TOKEN", "goods");
        initializer.init(app);
        initializer.initWhenPrivacyAccepted(app);
        initializer.initWhenOAIDReady(app, null);
        initializer.initWhenOAIDReady(app, null);

        int abiEvents = 0;
        // Scans every tracked event, counting and checking only the ABI events and ignoring the
        // rest.
        for (JSONObject event : SensorsDataAPI.sharedInstance().getTrackedEvents()) {
            if ("arch-cpu_abi".equals(event.optString("event"))) {
                abiEvents++;
                assertEquals(app.getPackageName(), event.optJSONObject("properties").optString("package_name"));
            }
        }
        assertEquals(1, abiEvents);
    }
}
