/*
 * Static entry points that start a log upload only for logged-in users. They lazily share one
 * LogUploadController, built with the first calling context. autoUpload always receives true here,
 * so the cold-start path starts at most once per process. The hot-start path can run again
 * whenever no run is active.
 */
package app.log.upload;

import android.content.Context;

import logging.Logger;

import com.solvilix.biz.common.UserSession;

public class LogUploadLauncher {

    private static final String TAG = "LogAutoUploadManager";

    /**
     * volatile so the double-checked locking in getController publishes a fully built controller.
     */
    private static volatile LogUploadController controller;

    public static void checkAutoUpload(Context context) {
        if (!UserSession.isLoggedIn(context)) {
            Logger.debug(TAG, "checkLogAutoUpload: user not login, return");
            return;
        }
        getController(context).autoUpload(true);
    }

    public static void checkHotStartUpload(Context context) {
        if (!UserSession.isLoggedIn(context)) {
            Logger.debug(TAG, "checkLogAutoUploadForHotStart: user not login, return");
            return;
        }
        getController(context).hotStartUpload();
    }

    /**
     * Only the first caller's context is used. LogUploadSourceImpl keeps just its application
     * context.
     */
    private static LogUploadController getController(Context context) {
        if (controller == null) {
            synchronized (LogUploadLauncher.class) {
                if (controller == null) {
                    controller = new LogUploadController(new LogUploadSourceImpl(context));
                }
            }
        }
        return controller;
    }
}
