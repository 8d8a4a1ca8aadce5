/*
 * Static color helper that DefaultStatusBar.setColor calls with itself and the requested color.
 */
package statusbar;

import androidx.annotation.ColorInt;

public final class StatusBarUtil {

    // 默认实现不做任何处理
    public static void setColor(final StatusBar statusBar, @ColorInt int color) {
    }
}
