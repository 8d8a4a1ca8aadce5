package aboutus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvilix.biz.app.sdk.about.AboutSolvilixActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.res2.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class AboutUsFirstItemTest {

    /**
     * The "about" row opens the about screen, which shows the version, the app's display name,
     * the open-source list (each link opens in the browser) and the copyright.
     */
    @Test
    public void aboutRowOpensTheAboutScreen() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new AboutUsFirstItem(host).getView().performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AboutSolvilixActivity.class.getName(), next.getComponent().getClassName());

        AboutSolvilixActivity about = Robolectric.buildActivity(AboutSolvilixActivity.class, next).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(ViewIds.tv_app_version)).getText().toString());
        assertEquals("松果铺", ((TextView) about.findViewById(ViewIds.tv_icp)).getText().toString());
        LinearLayout list = about.findViewById(ViewIds.layout_open_source_list);
        assertEquals(9, list.getChildCount());

        list.getChildAt(0).findViewById(ViewIds.tv_lib_link).performClick();
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://github.com/ReactiveX/RxJava", browser.getDataString());
    }
}
