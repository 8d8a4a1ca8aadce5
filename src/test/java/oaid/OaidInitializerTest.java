/*
 * Checks that when the OAID lookup yields nothing, the boot loader still runs the OAID step of
 * each added initializer, passing null. The OAID initializer reports through its callback into
 * BootLoaderConfig.applyOaid, which reaches the anonymous initializer that records the value and
 * counts down a latch.
 */
package oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.solvilix.biz.skeleton.boot.BootLoaderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import startup.Initializer;

@RunWith(RobolectricTestRunner.class)
public class OaidInitializerTest {

    /**
     * Registered as the app registers it: the OAID initializer's callback hands the OAID to the boot loader.
     * This device's vendor provider gives none, so the other initializers get their OAID work with null.
     */
    @Test
    public void failedOaidStillRunsOaidWorkWithNull() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final BootLoaderConfig bootLoader = new BootLoaderConfig();
        final List<String> got = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        OaidInitializer oaidInitializer = new OaidInitializer(new OaidInitializer.OaidCallback() {
            @Override
            public void onResult(String oaid) {
                bootLoader.applyOaid(app, oaid);
            }
        });
        bootLoader.add(oaidInitializer).add(new Initializer() {
            @Override
            public void initWhenOAIDReady(Context context, String oaid) {
                got.add(oaid);
                done.countDown();
            }
        });

        oaidInitializer.init(app);
        // init alone must not deliver the OAID; the latch stays at 1 until privacy is accepted.
        assertEquals(1, done.getCount());
        oaidInitializer.initWhenPrivacyAccepted(app);

        // The result may arrive on another thread, so the test waits up to five seconds instead of
        // asserting at once.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, got.size());
        assertNull(got.get(0));
        // The static cached OAID also stays null after a failed lookup.
        assertNull(OaidInitializer.getOaid());
    }
}
