package aboutus;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.biz.app.sdk.about.AboutSolvilixActivity;

import app.res2.DrawableIds;

/**
 * "关于": the app's logo, version, copyright and the open-source libraries it uses.
 */
public class AboutUsFirstItem extends AboutUsRow {

    public AboutUsFirstItem(Activity activity) {
        super(activity, "关于", DrawableIds.biz_app_sdk_icon_open_source);
    }

    @Override
    Intent createIntent(Activity activity) {
        return new Intent(activity, AboutSolvilixActivity.class);
    }
}
