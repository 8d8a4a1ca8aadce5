package com.solvilix.kit;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.solvilix.biz.common.UserSession;

import java.util.List;

/**
 * Small process and user helpers shared across modules.
 */
public final class BayUtilMisc {

    private BayUtilMisc() {
    }

    /**
     * The name of the process this code runs in, e.g. the package name for the main process.
     */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The signed-in user's id, or null when nobody is signed in.
     */
    public static String getUserId(Context context) {
        return UserSession.getUserId(context);
    }
}
