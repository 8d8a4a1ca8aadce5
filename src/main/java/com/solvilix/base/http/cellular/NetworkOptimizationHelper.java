/*
 * Holds the user's cellular-assist choice and "no more remind" choice in static fields, mirrored
 * to PreferenceStore. Each storage key has the current user id appended, so every user has
 * separate values. init must run before the getters mean anything; until then both fields read
 * false. Each setter updates its field and its stored value together, and the cellular-assist
 * setter also forwards the value to CellularAssist. The last-tip timestamp lives only in storage
 * and is read fresh on every call.
 */
package com.solvilix.base.http.cellular;

import android.content.Context;

import com.solvilix.biz.common.UserSession;

import assist.CellularAssist;
import prefs.PreferenceStore;

public class NetworkOptimizationHelper {
    // 内存缓存的Cellular Assist状态（全局生效）
    private static boolean sCellularAssistEnabled = false;
    private static boolean sNoMoreRemindEnabled = false;

    // 持久化存储的key
    private static final String KEY_CELLULAR_ASSIST_ENABLED = "key_cellular_assist_enabled";
    private static final String KEY_NO_MORE_REMIND = "key_network_tip_no_more_remind";
    /**
     * Combined with the user id like the other keys. For example, a user id of 42 gives
     * "key_last_tip_shown_timestamp42".
     */
    private static final String KEY_LAST_TIP_SHOWN_TIMESTAMP = "key_last_tip_shown_timestamp";



    /**
     * Returns 0 when nothing is stored. NetworkTipManager then sees a huge gap from now, so the
     * cooldown check passes.
     */
    public static long getLastTipShownTimestamp(Context context) {
        return PreferenceStore.getLong(context, KEY_LAST_TIP_SHOWN_TIMESTAMP + UserSession.getUserId(context), 0);
    }

    /**
     * 初始化方法，从持久化存储加载状态
     */
    public static void init(Context context) {
        // The fields are loaded only here. If the session user changes later, the getters keep the
        // earlier user's values until init runs again, while the setters already write under the
        // new user's keys.
        sCellularAssistEnabled = PreferenceStore.getBoolean(context, KEY_CELLULAR_ASSIST_ENABLED + UserSession.getUserId(context), false);
        sNoMoreRemindEnabled = PreferenceStore.getBoolean(context, KEY_NO_MORE_REMIND + UserSession.getUserId(context), false);

    }

    public static boolean isCellularAssistEnabled() {
        return sCellularAssistEnabled;
    }

    public static boolean isNoMoreRemindEnabled() {
        return sNoMoreRemindEnabled;
    }

    /**
     * 重置所有网络优化设置
     */
    public static void resetSettings(Context context) {
        // Goes through the setters, so CellularAssist is also switched off. Writing a timestamp of
        // 0 lets the next tip pass the cooldown at once.
        setCellularAssistEnabled(context,false);
        setNoMoreRemindEnabled(context,false);
        setLastTipShownTimestamp(context, 0);
    }

    public static void setCellularAssistEnabled(Context context, boolean enabled) {
        sCellularAssistEnabled = enabled;

        PreferenceStore.putBoolean(context, KEY_CELLULAR_ASSIST_ENABLED + UserSession.getUserId(context), enabled);

        // Called for both true and false, so CellularAssist always tracks the latest stored
        // choice.
        CellularAssist.setEnabled(enabled);
    }

    public static void setLastTipShownTimestamp(Context context, long timestamp) {
        PreferenceStore.putLong(context, KEY_LAST_TIP_SHOWN_TIMESTAMP + UserSession.getUserId(context), timestamp);
    }

    public static void setNoMoreRemindEnabled(Context context, boolean enabled) {
        sNoMoreRemindEnabled = enabled;

        PreferenceStore.putBoolean(context, KEY_NO_MORE_REMIND + UserSession.getUserId(context), enabled);
    }
}
