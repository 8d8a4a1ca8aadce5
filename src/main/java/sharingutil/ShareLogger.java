package sharingutil;

import logging.Logger;
import tracking.EventTracker;

/**
 * Records a share that went wrong (released object, unreadable response, WeChat error): the log
 * and one analytics event.
 */
public final class ShareLogger {

    private ShareLogger() {
    }

    public static void report(String appId, Object target, String tag, String reason) {
        Logger.warn("ShareLogger", tag + " " + reason + " " + target);
        EventTracker.getInstance()
                .event("share_error")
                .put("app_id", appId)
                .put("tag", tag)
                .put("reason", reason)
                .send();
    }
}
