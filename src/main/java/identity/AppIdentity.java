package identity;

import android.content.Context;
import android.text.TextUtils;

import prefs.PreferenceStore;

/**
 * Who this app is: its id and its distribution channel. The channel is the one read at boot
 * ({@link analytics.ChannelInitializer}), unless one was set from the debug screen.
 */
public final class AppIdentity {

    private static final String KEY_CHANNEL = "key_app_identity_channel";

    private static volatile String sChannel;

    private AppIdentity() {
    }

    public static String getId(Context context) {
        return context.getPackageName();
    }

    public static String getChannel(Context context) {
        String channel = PreferenceStore.getString(context, KEY_CHANNEL, null);
        return TextUtils.isEmpty(channel) ? sChannel : channel;
    }

    /** Sets the channel for this install; null or empty goes back to the boot channel. */
    public static void setChannel(Context context, String channel) {
        if (TextUtils.isEmpty(channel)) {
            PreferenceStore.remove(context, KEY_CHANNEL);
        } else {
            PreferenceStore.putString(context, KEY_CHANNEL, channel);
        }
    }

    /** The channel the package was built for, read once at boot. */
    public static void initChannel(String channel) {
        sChannel = channel;
    }
}
