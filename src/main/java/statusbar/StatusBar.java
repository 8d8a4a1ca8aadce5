package statusbar;

import android.content.Context;

import androidx.annotation.ColorInt;

/**
 * 提供设置状态栏颜色的统一接口。
 */
public interface StatusBar {

    /**
     * Color is a packed ARGB int.
     */
    void setColor(@ColorInt int color);
    /**
     * 重置此状态栏上的所有设置
     */
    void reset();

    /**
     * 使用配置属性应用到状态栏
     */
    void apply(Context context, StatusBarConfig config);

    /**
     * 使用配置属性应用到状态栏
     */
    void applyWithCallback(Context context, boolean immersive, StatusBarListener listener);

    /**
     * 当前状态栏是否可用
     */
    boolean isEnabled();

    /**
     * Fetches the number ahead of a one-click login, so the later login can show it at once.
     */
    void prefetch();

    /**
     * Declares no methods; callers pass it only as an opaque argument.
     */
    interface StatusBarListener {

    }

    interface StatusBarConfig {

    }
}
