package device;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's ANDROID_ID (per app signing key and user).
 */
public final class AndroidIdProvider {

    private AndroidIdProvider() {
    }

    public static String get(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
