/*
 * Stand-in for androidx.webkit's WebSettingsCompat (androidx.webkit is not served): force-dark on
 * the platform WebSettings.
 */
package androidx.webkit;

import android.webkit.WebSettings;

public final class WebSettingsCompat {

    public static final int FORCE_DARK_OFF = 0;
    public static final int FORCE_DARK_AUTO = 1;
    public static final int FORCE_DARK_ON = 2;

    public static final int DARK_STRATEGY_USER_AGENT_DARKENING_ONLY = 0;
    public static final int DARK_STRATEGY_WEB_THEME_DARKENING_ONLY = 1;
    public static final int DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING = 2;

    private WebSettingsCompat() {
    }

    @SuppressWarnings("deprecation")
    public static void setForceDark(WebSettings settings, int forceDarkMode) {
        settings.setForceDark(forceDarkMode);
    }

    @SuppressWarnings("deprecation")
    public static int getForceDark(WebSettings settings) {
        return settings.getForceDark();
    }

    /**
     * The platform has no dark strategy setting; nothing to apply.
     */
    public static void setForceDarkStrategy(WebSettings settings, int forceDarkBehavior) {
    }
}
