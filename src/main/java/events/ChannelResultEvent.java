/*
 * Wraps one LocalBroadcastManager action: send puts the result string in an extra, register
 * subscribes a receiver to the action, and the constructor reads the extra back from a received
 * intent.
 */
package events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The in-app broadcast of a payment's result ("success" when paid), which channel attribution reports.
 */
public class ChannelResultEvent {

    private static final String ACTION = "com.solvilix.payment.event.RESULT";
    private static final String EXTRA_RESULT = "result";

    public final String result;

    public ChannelResultEvent(Intent intent) {
        // A null intent or a missing extra leaves result null.
        result = intent == null ? null : intent.getStringExtra(EXTRA_RESULT);
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        // Local broadcasts reach only receivers inside this process, and nothing here unregisters
        // the receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION));
    }

    public static void send(Context context, String result) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION).putExtra(EXTRA_RESULT, result));
    }
}
