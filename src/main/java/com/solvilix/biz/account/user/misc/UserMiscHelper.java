package com.solvilix.biz.account.user.misc;

import android.app.Activity;

import app.runtime.AppRuntime;

/**
 * What follows a successful login.
 */
public final class UserMiscHelper {

    private UserMiscHelper() {
    }

    /** Opens the main screen in a new task, closing the login screens. */
    public static void startMain(Activity activity) {
        AppRuntime.goToHome(activity);
    }

    public static void setLoginType(int loginType) {
        LoginTracker.recordLoginType(loginType);
    }

    /** Saves the login type as the last one used, and tells every process of the login. */
    public static void onLoginResult(Activity activity, int loginType) {
        LoginTracker.saveLastLoginType(activity, loginType);
        AppRuntime.sendLoginCommand(activity);
    }
}
