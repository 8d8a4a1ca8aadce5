package statusbar;

import android.content.Context;

import androidx.annotation.ColorInt;

/**
 * 提供设置状态栏颜色的统一接口。
 */
public interface StatusBarV2 {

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
    void apply(Context context, boolean immersive, StatusBarV2Listener listener);

    /**
     * 使用配置属性应用到状态栏
     */
    void applyWithOptions(Context context, boolean immersive, boolean useDefaultColorIfNeed, StatusBarV2Listener listener);

    /**
     * 使用配置属性应用到状态栏
     */
    void applyWithText(Context context, String text, StatusBarV2Config config);

    /**
     * 当前状态栏是否可用
     */
    boolean isEnabled();

    /**
     * Fetches the number ahead of a one-click login, so the later login can show it at once.
     */
    void prefetch();

    /**
     * Declares no methods; passed only as an opaque argument to the apply calls.
     */
    interface StatusBarV2Listener {

    }

    interface StatusBarV2Config {

    }
}
