/*
 * Shows the time zone warning sheet in a Robolectric activity, checks that its text gives the
 * zone's offset, then clicks check-in and checks three results: how many events reached the
 * recorder, which intent was started and what it resolves to, and whether the sheet is still
 * attached. The recorder lives in the static ListenerRegistry, so it is registered before the
 * sheet opens and removed after each test.
 */
package timezone.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.res3.IdRes2;
import event.ListenerRegistry;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneWarningDialogTest {

    /**
     * Keeps each BackHomeEvent passed to onEvent, in arrival order, so the test can count them.
     */
    public static class BackHomeRecorder {
        final List<BackHomeEvent> events = new ArrayList<>();

        public void onEvent(BackHomeEvent event) {
            events.add(event);
        }
    }

    private final BackHomeRecorder recorder = new BackHomeRecorder();

    @After
    public void tearDown() {
        // The registry outlives this test, so a recorder left registered would keep collecting
        // events from later tests.
        ListenerRegistry.unregister(recorder);
    }

    /**
     * The sheet names the zone; "check in" posts BackHomeEvent, opens the back-home action (taken
     * by the deep-link screen, whose router sends an unknown link home) and closes the sheet.
     */
    @Test
    public void checkInGoesBackHome() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ListenerRegistry.register(recorder);
        TimeZoneWarningDialog dialog = new TimeZoneWarningDialog();
        dialog.setTimeZone("Asia/Tokyo");
        dialog.show(activity.getSupportFragmentManager(), "time_zone");
        // show commits its transaction asynchronously, so getView stays null until the main looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        TextView warning = dialog.getView().findViewById(IdRes2.warning);
        // Tokyo keeps no daylight time, so GMT+09:00 holds whatever date the test runs on.
        assertTrue(warning.getText().toString().contains("GMT+09:00"));

        dialog.getView().findViewById(IdRes2.checkin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one event is expected: a second post for one click fails here.
        assertEquals(1, recorder.events.size());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solvilix.backhome", started.getAction());
        assertEquals("solvilix://" + activity.getPackageName(), started.getDataString());
        // Resolving through the package manager checks that a declared activity takes this action
        // and data.
        ResolveInfo target = activity.getPackageManager().resolveActivity(started, 0);
        assertEquals("com.velrator.goods.external.DeepLinkHandlerActivity", target.activityInfo.name);
        assertFalse(dialog.isAdded());
    }
}
