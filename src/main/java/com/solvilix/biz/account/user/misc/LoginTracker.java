package com.solvilix.biz.account.user.misc;

import android.content.Context;

import prefs.PreferenceStore;

/**
 * Remembers how the user logs in: the type being tried, and the last one that succeeded (for the
 * "last login" badge of the login screen).
 */
public final class LoginTracker {

    private static final String KEY_LAST_LOGIN_TYPE = "account_last_login_type";

    private static volatile int sPendingLoginType;

    private LoginTracker() {
    }

    /** The login type being tried; it is saved once the login succeeded. */
    public static void recordLoginType(int loginType) {
        sPendingLoginType = loginType;
    }

    public static int getLastLoginType(Context context) {
        return PreferenceStore.getInt(context, KEY_LAST_LOGIN_TYPE, 0);
    }

    static void saveLastLoginType(Context context, int loginType) {
        PreferenceStore.putInt(context, KEY_LAST_LOGIN_TYPE, loginType);
    }
}
