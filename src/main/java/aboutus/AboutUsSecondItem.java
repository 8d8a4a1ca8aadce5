package aboutus;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.biz.app.sdk.home.user.privacy.PrivacySettingsActivity;

import app.res2.DrawableIds;

/**
 * "隐私与安全": the privacy policy, the user agreement and the other privacy pages.
 */
public class AboutUsSecondItem extends AboutUsRow {

    public AboutUsSecondItem(Activity activity) {
        super(activity, "隐私与安全", DrawableIds.biz_app_sdk_icon_privacy_settings);
    }

    @Override
    Intent createIntent(Activity activity) {
        return PrivacySettingsActivity.createIntent(activity);
    }
}
