/*
 * Checks that ExitConfirmAction asks in an alert dialog before logging out and calls its logout
 * function only from the positive button. The logout lambda returns Unit.INSTANCE because it
 * implements a Kotlin function type from Java.
 */
package com.solvilix.core.settings.items;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ExitConfirmActionTest {

    /** The exit row asks first: cancel keeps the user signed in, "退出" logs out. */
    @Test
    public void logsOutOnlyWhenConfirmed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda count calls, since a Java lambda can only capture
        // effectively final locals.
        int[] logouts = {0};
        ExitConfirmAction action = new ExitConfirmAction(activity, () -> {
            logouts[0]++;
            return Unit.INSTANCE;
        });

        action.invoke();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking the negative button closes the dialog, and after the looper is idled the count
        // is still 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, logouts[0]);

        // Each invoke shows a new dialog, so the latest one is looked up again.
        action.invoke();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logouts[0]);
    }
}
