/*
 * Checks that the notice dialog built for an activity runs the action passed to show only when the
 * positive button is pressed. A minimal activity subclass hosts the dialog. The press helper
 * clicks a button on the latest dialog Robolectric recorded, then drains the main looper so click
 * callbacks finish before the counter is read.
 */
package app.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.solvilix.biz.common.BizActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MarketNoticeDialogTest {

    public static class Page extends BizActivity {
        @Override
        public void home() {
        }
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionRunsOnOkOnly() {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        AtomicInteger runs = new AtomicInteger();

        // show returns true when the dialog was displayed. The same counter is reused for both
        // dialogs, so the later expectation of exactly 1 also proves the negative press added
        // nothing.
        assertTrue(MarketNoticeDialog.createFor(page).show(runs::incrementAndGet));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, runs.get());

        assertTrue(MarketNoticeDialog.createFor(page).show(runs::incrementAndGet));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, runs.get());
    }
}
