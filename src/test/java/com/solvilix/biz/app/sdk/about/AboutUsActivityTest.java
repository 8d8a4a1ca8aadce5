/*
 * Opens the about-us screen under Robolectric, clicks its two rows and follows the started
 * intents. In the about screen it checks the version text, the name text, the size of the
 * open-source list and the browser intent of the first library link.
 */
package com.solvilix.biz.app.sdk.about;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /**
     * "About us" shows its two rows: "about" opens the about screen (version, the app's display
     * name, the open-source list whose links open in the browser), "privacy" the privacy screen.
     */
    @Test
    public void rowsOpenTheAboutAndPrivacyScreens() {
        // setup() drives the activity to resumed, so the rows are laid out when this returns.
        AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        LinearLayout rows = aboutUs.findViewById(ViewIds.layout_about_us_container);
        assertEquals(2, rows.getChildCount());

        // getNextStartedActivity also removes the intent it returns, so the check after the next
        // click sees only the about row's intent.
        rows.getChildAt(1).performClick();
        assertEquals(PrivacySettingsActivity.class.getName(),
                shadowOf(aboutUs).getNextStartedActivity().getComponent().getClassName());

        rows.getChildAt(0).performClick();
        Intent next = shadowOf(aboutUs).getNextStartedActivity();
        assertEquals(AboutSolvilixActivity.class.getName(), next.getComponent().getClassName());
        AboutSolvilixActivity about = Robolectric.buildActivity(AboutSolvilixActivity.class, next).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(ViewIds.tv_app_version)).getText().toString());
        assertEquals("松果铺", ((TextView) about.findViewById(ViewIds.tv_icp)).getText().toString());
        LinearLayout list = about.findViewById(ViewIds.layout_open_source_list);
        // One row per library, nine in all.
        assertEquals(9, list.getChildCount());

        // The link view is looked up inside the first row, since each row holds its own
        // tv_lib_link.
        list.getChildAt(0).findViewById(ViewIds.tv_lib_link).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        // The link opens as ACTION_VIEW, with the address as the intent data.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://github.com/ReactiveX/RxJava", browser.getDataString());
    }
}
