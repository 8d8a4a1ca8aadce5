/*
 * Stand-in for androidx.webkit's WebViewFeature (androidx.webkit is not served): answers from the
 * platform WebView API level, the only WebView here.
 */
package androidx.webkit;

import android.os.Build;

public final class WebViewFeature {

    public static final String FORCE_DARK = "FORCE_DARK";
    public static final String FORCE_DARK_STRATEGY = "FORCE_DARK_STRATEGY";

    private WebViewFeature() {
    }

    /**
     * FORCE_DARK is the platform's WebSettings.setForceDark (API 29-32); the dark strategy has no
     * platform form, so it is reported unsupported.
     */
    public static boolean isFeatureSupported(String feature) {
        if (FORCE_DARK.equals(feature)) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
        return false;
    }
}
