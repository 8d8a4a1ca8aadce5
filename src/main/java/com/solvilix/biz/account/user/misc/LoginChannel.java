package com.solvilix.biz.account.user.misc;

import android.content.Context;

import tracking.EventTracker;

/**
 * The channel (third-party app) a login is going through, reported once the login succeeded.
 */
public final class LoginChannel {

    private static int pendingChannel;

    private LoginChannel() {
    }

    public static void setPendingChannel(int channel) {
        pendingChannel = channel;
    }

    public static int getPendingChannel() {
        return pendingChannel;
    }

    public static void report(Context context, int channel) {
        pendingChannel = 0;
        EventTracker.getInstance().event("login_channel").put("channel", channel).send();
    }
}
