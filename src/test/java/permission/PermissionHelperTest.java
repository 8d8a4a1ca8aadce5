/*
 * Tests PermissionHelper's explain-then-ask flow on a Robolectric activity. A request with an
 * explanation shows an AlertDialog with that text: OK hands the permissions and request code to
 * the request callback, and Cancel calls the denied callback. A request with no explanation
 * returns false and shows nothing. All callbacks append to one log list, which is compared in
 * order.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String CAMERA = "android.permission.CAMERA";
    /**
     * JUnit makes a new test instance for each test method, so this log starts empty every time.
     */
    private final List<String> log = new ArrayList<>();

    private PermissionHelper askCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        // requestPermissions returns true when it shows an explanation dialog; request code 7 must
        // come back unchanged to the request callback.
        assertTrue(helper.requestPermissions(7, new String[]{CAMERA},
                Collections.singletonMap(CAMERA, "camera: to scan"),
                (permissions, code) -> {
                    assertArrayEquals(new String[]{CAMERA}, permissions);
                    log.add("request " + code);
                },
                () -> log.add("denied")));
        assertTrue(helper.isRequesting());
        return helper;
    }

    @Test
    public void okAsksTheSystemAndTheResultIsMatchedOnce() {
        PermissionHelper helper = askCamera();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("camera: to scan",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as dismissing the dialog and
        // calling back.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("request 7"), log);
        assertFalse(helper.isRequesting());
        // A result for another code (8) is not matched; code 7 matches once, and a second result
        // with 7 is rejected because the pending request was used up.
        assertFalse(helper.onPermissionsResult(8));
        assertTrue(helper.onPermissionsResult(7));
        assertFalse(helper.onPermissionsResult(7));
    }

    @Test
    public void cancelReportsDeniedAndNothingIsAsked() {
        PermissionHelper helper = askCamera();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("denied"), log);
        // After Cancel no request is pending, so even the matching code 7 is rejected.
        assertFalse(helper.onPermissionsResult(7));
    }

    @Test
    public void noExplanationLeavesTheRequestToTheCaller() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        // An empty explanation map makes requestPermissions return false and leave the asking to
        // the caller; the denied callback may be null here.
        assertFalse(helper.requestPermissions(7, new String[]{CAMERA}, Collections.emptyMap(),
                (permissions, code) -> log.add("request"), null));
        assertFalse(helper.isRequesting());
        assertTrue(log.isEmpty());
    }
}
