package com.solvilix.biz.web;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * The switch for the web view plugin's feature, kept in preferences (off unless set).
 */
public final class WebFeatureFlags {

    private static final String KEY_FEATURE_ENABLED = "web_feature_enabled";

    private WebFeatureFlags() {
    }

    public static boolean isEnabled(Context context) {
        return PreferenceStore.getBoolean(context, KEY_FEATURE_ENABLED, false);
    }

    public static void setEnabled(Context context, boolean enabled) {
        PreferenceStore.putBoolean(context, KEY_FEATURE_ENABLED, enabled);
    }
}
