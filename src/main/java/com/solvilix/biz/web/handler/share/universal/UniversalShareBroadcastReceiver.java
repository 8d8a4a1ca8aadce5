package com.solvilix.biz.web.handler.share.universal;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Told by the system's share sheet which app the user picked (Intent.EXTRA_CHOSEN_COMPONENT);
 * passes its package on inside the app as a local broadcast for the page's share handler.
 */
public class UniversalShareBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_SELECT_CHANNEL =
            "com.solvilix.biz.sharing.action.share.universal.select_channel";
    public static final String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        Intent selected = new Intent(ACTION_SELECT_CHANNEL)
                .putExtra(KEY_PACKAGE_NAME, chosen != null ? chosen.getPackageName() : null);
        LocalBroadcastManager.getInstance(context).sendBroadcast(selected);
    }
}
