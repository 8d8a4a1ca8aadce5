/*
 * Inert StatusBar: setColor forwards to StatusBarUtil.setColor, the other void methods have empty
 * bodies, and isEnabled always reports false.
 */
package statusbar;

import android.content.Context;

public class DefaultStatusBar implements StatusBar {

    @Override
    public void setColor(int color) {
        StatusBarUtil.setColor(this, color);
    }

    @Override
    public void reset() {
    }

    @Override
    public void apply(Context context, StatusBarConfig config) {
    }

    @Override
    public void applyWithCallback(Context context, boolean immersive, StatusBarListener listener) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void prefetch() {
    }
}
