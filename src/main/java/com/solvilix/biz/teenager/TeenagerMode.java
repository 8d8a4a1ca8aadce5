package com.solvilix.biz.teenager;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * Whether teenager mode is on. The teenager-mode screen (started from the privacy screen's
 * pending intent) stores the state; off until it does.
 */
public final class TeenagerMode {

    private static final String KEY_TEENAGER_MODE = "key_teenager_mode_enabled";

    private TeenagerMode() {
    }

    public static boolean isEnabled(Context context) {
        return PreferenceStore.getBoolean(context, KEY_TEENAGER_MODE, false);
    }
}
