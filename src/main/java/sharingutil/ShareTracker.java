/*
 * Sends one analytics event per finished WeChat share through EventTracker, tagged with the
 * platform, the share type and whether it went to a friend.
 */
package sharingutil;

import com.solvilix.biz.sharing.sdk.wechat.WechatShareData;

import tracking.EventTracker;

/**
 * Analytics events for WeChat shares that succeeded or were cancelled.
 */
public final class ShareTracker {

    private ShareTracker() {
    }

    public static void trackSuccess(WechatShareData data) {
        track("share_success", data);
    }

    public static void trackCancel(WechatShareData data) {
        track("share_cancel", data);
    }

    /**
     * A null data still sends the event, with type -1 and to_friend false, so the event is still
     * counted without share details.
     */
    private static void track(String event, WechatShareData data) {
        EventTracker.getInstance()
                .event(event)
                .put("platform", "wechat")
                .put("type", data == null ? -1 : data.getType())
                .put("to_friend", data != null && data.isFrd())
                .send();
    }
}
