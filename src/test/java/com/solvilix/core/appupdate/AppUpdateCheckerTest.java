/*
 * Checks the update check against a local API server in three cases: nothing published, a release
 * at the installed version, and a newer release. SBClient's base URL is set and the network layer
 * is initialised before any check. Each check counts its finish through one shared callback. The
 * first two cases finish with no dialog. The newer release shows a dialog with its description and
 * finishes only once that dialog is cancelled.
 */
package com.solvilix.core.appupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.solvilix.base.http.NetworkInitializer;
import com.solvilix.base.http.SBClient;
import com.velrator.goods.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {

    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Stops when the finish count reaches count, when a dialog appears, or after 300 rounds of 10
     * ms, about 3 s. The main looper is idled each round.
     */
    private void await(AtomicInteger finished, int count) throws InterruptedException {
        for (int i = 0; i < 300 && finished.get() < count && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void newerReleaseShowsTheDialogUntilClosedElseTheStepFinishesAtOnce() throws Exception {
        server = ApiServer.start();
        // Points the V3 base URL at the local server before the network layer is initialised.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new NetworkInitializer(NetworkInitializer.Companion.createDefaultNetworkConfig(),
                activity.getPackageName()).init(activity);
        AtomicInteger finished = new AtomicInteger();
        AppUpdateChecker.Callback callback = finished::incrementAndGet;

        // nothing published (404): no dialog, finished
        new AppUpdateChecker(activity).check(activity, 1_500L, callback);
        await(finished, 1);
        assertEquals(1, finished.get());
        assertNull(ShadowDialog.getLatestDialog());

        // the installed version (1) is the newest: finished without a dialog
        server.getTools().publishRelease(1, "1.0", "same", true);
        new AppUpdateChecker(activity).check(activity, 1_500L, callback);
        await(finished, 2);
        assertEquals(2, finished.get());

        // Version 2 is newer than the installed version 1, so this check shows a dialog.
        server.getTools().publishRelease(2, "2.0", "faster pages", true);
        new AppUpdateChecker(activity).check(activity, 1_500L, callback);
        await(finished, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("faster pages", ((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString());
        // The count is still 2, because the third check has not finished while its dialog is up.
        assertEquals(2, finished.get());
        dialog.findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog finishes the step, which makes the count 3.
        assertEquals(3, finished.get());
    }
}
