/*
 * Inert StatusBarV2: setColor forwards to StatusBarV2Util.setColor, every apply variant, reset and
 * prefetch have empty bodies, and isEnabled always reports false.
 */
package statusbar;

import android.content.Context;

public class DefaultStatusBarV2 implements StatusBarV2 {

    @Override
    public void setColor(int color) {
        // Forwards itself with the color, so the color handling sits in the static helper rather
        // than in this class.
        StatusBarV2Util.setColor(this, color);
    }

    @Override
    public void reset() {
    }

    @Override
    public void apply(Context context, boolean immersive, StatusBarV2Listener listener) {
    }

    @Override
    public void applyWithOptions(Context context, boolean immersive, boolean useDefaultColorIfNeed, StatusBarV2Listener listener) {
    }

    @Override
    public void applyWithText(Context context, String text, StatusBarV2Config config) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void prefetch() {
    }
}
