/*
 * Sends one tracking event per call, carrying the given title and ua under the keys "title" and
 * "UA" plus a "version" field that is always "2".
 */
package app.res2;

import tracking.EventTracker;

public class MineTabTracker {
    private static final String EVENT_MINE_ITEM_CLICK = "MineTab_Item_Click";
    private static final String KEY_MINE_ITEM_TITLE = "title";
    private static final String KEY_MINE_ITEM_UA = "UA";
    private static final String VALUE_VERSION = "2";

    public static void trackItemClick(String title, String ua) {
        // The event name and all three fields are set before send, which is called last on the
        // built event.
        EventTracker.getInstance().event(EVENT_MINE_ITEM_CLICK)
                .put(KEY_MINE_ITEM_TITLE, title)
                .put(KEY_MINE_ITEM_UA, ua)
                .put("version", VALUE_VERSION).send();
    }
}
