package com.solvilix.biz.teenager;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Teenager mode and the businesses unlocked with its password. isUnlocked(biz) is true once the
 * lock screen has been passed for that business (until the app process ends).
 */
public final class TeenagerLockHelper {

    private static final Set<String> sUnlocked = ConcurrentHashMap.newKeySet();

    private TeenagerLockHelper() {
    }

    public static boolean isTeenagerMode(Context context) {
        return TeenagerMode.isEnabled(context);
    }

    public static boolean isUnlocked(Context context, String bizId) {
        return sUnlocked.contains(bizId);
    }

    static void markUnlocked(String bizId) {
        sUnlocked.add(bizId);
    }
}
