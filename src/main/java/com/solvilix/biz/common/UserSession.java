package com.solvilix.biz.common;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solvilix.biz.model.User;

import account.AccountEventRegistry;
import prefs.PreferenceStore;

/**
 * The signed-in user, kept in preferences. A change of user is announced to the account
 * listeners with {@code onAccountChanged}.
 */
public final class UserSession {

    private static final String KEY_USER = "user_session_user";

    private UserSession() {
    }

    public static boolean isLoggedIn(Context context) {
        return !TextUtils.isEmpty(getUserId(context));
    }

    public static synchronized void saveUser(Context context, User user) {
        String previousId = getUserId(context);
        PreferenceStore.putString(context, KEY_USER, user == null ? "" : new Gson().toJson(user));
        String userId = user == null ? null : user.getId();
        if (!TextUtils.equals(previousId, userId)) {
            AccountEventRegistry.dispatchAccountChanged(context, userId);
        }
    }

    public static User getUser(Context context) {
        if (context == null) {
            return null;
        }
        String json = PreferenceStore.getString(context, KEY_USER, "");
        return TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, User.class);
    }

    public static String getUserId(Context context) {
        User user = getUser(context);
        return user == null ? null : user.getId();
    }

    /** A prefix for preference keys that belong to the current user ("" when logged out). */
    public static String getUserKeyPrefix(Context context) {
        String userId = getUserId(context);
        return TextUtils.isEmpty(userId) ? "" : userId + "_";
    }

    /** Forgets the user (logout). */
    public static void clear(Context context) {
        saveUser(context, null);
    }
}
