/*
 * Builds the privacy page addresses from one base path. The privacy policy and third-party sharing
 * pages carry the package name as the app query parameter; the children's policy page does not.
 */
package privacyurl;

import android.content.Context;
import android.net.Uri;

/**
 * Addresses of the privacy pages, beside the regulation and personal-information pages the
 * privacy screen opens.
 */
public final class PrivacyUrls {

    private static final String BASE = "https://web.conch.example/web/about/";

    private PrivacyUrls() {
    }

    public static String privacyPolicyUrl(Context context) {
        return withApp(BASE + "privacy", context);
    }

    public static String childPrivacyPolicyUrl() {
        return BASE + "childprivacy";
    }

    public static String thirdPartyShareUrl(Context context) {
        return withApp(BASE + "thirdpartysharelist", context);
    }

    /**
     * Uri.Builder encodes the value and appends it after any query the url already has.
     */
    private static String withApp(String url, Context context) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .build()
                .toString();
    }
}
