package theme;

/**
 * The app's theme setting. When one is set and enabled it decides day or night mode; otherwise
 * the user's own night-mode preference does.
 */
public final class ThemeConfig {

    private static volatile Config sConfig;

    private ThemeConfig() {
    }

    /**
     * Sets the app's default theme: present but not enabled, day mode.
     */
    public static void applyDefault() {
        sConfig = new Config(false, false);
    }

    public static boolean hasConfig() {
        return sConfig != null;
    }

    public static boolean isEnabled() {
        Config config = sConfig;
        return config != null && config.enabled;
    }

    public static boolean isNightMode() {
        Config config = sConfig;
        return config != null && config.nightMode;
    }

    private static final class Config {
        final boolean enabled;
        final boolean nightMode;

        Config(boolean enabled, boolean nightMode) {
            this.enabled = enabled;
            this.nightMode = nightMode;
        }
    }
}
