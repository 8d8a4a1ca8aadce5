/*
 * Static color helper that DefaultStatusBarV2.setColor calls with itself and the requested color.
 */
package statusbar;

import androidx.annotation.ColorInt;

public final class StatusBarV2Util {

    // 默认实现不做任何处理
    public static void setColor(final StatusBarV2 statusBar, @ColorInt int color) {
    }
}
