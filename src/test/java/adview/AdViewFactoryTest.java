package adview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrator.goods.boot.AdSdkInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bizcore.R;

@RunWith(RobolectricTestRunner.class)
public class AdViewFactoryTest {

    /** The debug panel's ad section tells that the boot started the ad SDK, and with which app id. */
    @Test
    public void showsTheStartedAdSdk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AdSdkInitializer().initWhenPrivacyAccepted(activity);
        shadowOf(Looper.getMainLooper()).idle(); // the SDK answers its init on the main thread

        View section = AdViewFactory.create(activity);

        assertEquals("已初始化 YOUR_WINDMILL_APP_ID",
                ((TextView) section.findViewById(R.id.id_setting_tv_info)).getText().toString());
    }
}
