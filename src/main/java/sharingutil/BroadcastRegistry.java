/*
 * Singleton wrapper over LocalBroadcastManager: each method looks up the process-wide manager from
 * the given context and forwards the call. Intents sent through sendBroadcast reach only receivers
 * registered here in the same process, and never leave the app.
 */
package sharingutil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The in-app broadcasts that carry WeChat results from the callback activity to the share and auth
 * objects waiting for them.
 */
public final class BroadcastRegistry {

    /**
     * Created eagerly and holds no state, so it serves only as a shared access point.
     */
    private static final BroadcastRegistry INSTANCE = new BroadcastRegistry();

    public static BroadcastRegistry getInstance() {
        return INSTANCE;
    }

    private BroadcastRegistry() {
    }

    public void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Pass the same receiver object that was registered. The context only picks the process-wide
     * manager, so it need not be the context used to register.
     */
    public void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
