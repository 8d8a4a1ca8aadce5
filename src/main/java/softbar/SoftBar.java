package softbar;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * The status bar of one activity: its colour and whether its icons are dark (for a light
 * background) or light (for a dark background).
 */
public class SoftBar {

    private final Activity mActivity;
    @ColorInt
    private int mColor;

    public SoftBar(Activity activity) {
        mActivity = activity;
        mColor = activity.getWindow().getStatusBarColor();
    }

    /**
     * A light bar in the given colour resource, with dark icons.
     */
    public void setLightBackground(@ColorRes int colorRes) {
        setColorRes(colorRes);
        applyLightStyle();
    }

    /**
     * A dark bar in the given colour resource, with light icons.
     */
    public void setDarkBackground(@ColorRes int colorRes) {
        setColorRes(colorRes);
        applyDarkStyle();
    }

    public SoftBar setColor(@ColorInt int color) {
        mColor = color;
        return this;
    }

    public void setColorRes(@ColorRes int colorRes) {
        setColor(ContextCompat.getColor(mActivity, colorRes)).apply();
    }

    /**
     * Paints the bar in the colour last set.
     */
    public void apply() {
        Window window = mActivity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(mColor);
    }

    /**
     * Light icons, for a dark page under the bar.
     */
    public void applyDarkStyle() {
        setLightIcons(true);
    }

    /**
     * Dark icons, for a light page under the bar.
     */
    public void applyLightStyle() {
        setLightIcons(false);
    }

    private void setLightIcons(boolean lightIcons) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decor = mActivity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (lightIcons) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
