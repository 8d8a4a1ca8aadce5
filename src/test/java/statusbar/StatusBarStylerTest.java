/*
 * Checks that StatusBarStyler.style gives a plain activity a fully transparent status bar and lays
 * its content out behind that bar.
 */
package statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarStylerTest {

    @Test
    public void styledScreenDrawsUnderATransparentStatusBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        StatusBarStyler.style(activity);

        // A color of 0 has alpha 0, so the bar is fully transparent.
        assertEquals(0, activity.getWindow().getStatusBarColor());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Both layout flags must be set: fullscreen layout draws content under the status bar, and
        // stable layout keeps the insets fixed while bars show or hide.
        assertTrue((flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertTrue((flags & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0);
    }
}
