/*
 * Sends a one-time analytics event describing the outcome of OAID collection, then sets a
 * persisted flag so that later calls skip reporting. markAsLegacyUser sets the same flag in
 * advance, so a device that already had a cached OAID never sends the event. Both methods share
 * the flag key in PreferenceStore and log and swallow any Throwable.
 */
package oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import logging.Logger;
import prefs.PreferenceStore;
import tracking.Event;
import tracking.EventTracker;

/**
 * OAID 上报工具类。
 * <p>
 * 核心步骤：
 * - 上报前检查已上报标记，避免重复。
 * - 组装关键字段（OAID、err、品牌、机型、Android 版本）。
 * - 通过 EventTracker 发送事件并写入上报标记。
 */
public class OaidReporter {

    /**
     * 标记当前用户为"历史存量用户"（已持有缓存 OAID）。
     * <p>
     * 存量用户直接标记为已上报，后续不再进行埋点上报。
     */
    public static void markAsLegacyUser(Context context) {
        try {
            // Writes only when the flag is still false; an already-set flag is left as is and
            // nothing is logged.
            if (!PreferenceStore.getBoolean(context, "BAY_OAID_REPORTER_REPORTED", false)) {
                PreferenceStore.putBoolean(context, "BAY_OAID_REPORTER_REPORTED", true);
                Logger.info("OAIDReporter",
                        "marked as legacy user; future reports skipped");
            }
        } catch (Throwable t) {
            Logger.error("OAIDReporter", "markAsLegacyUser error", t);
        }
    }

    /**
     * 上报 OAID 采集结果并持久化上报标记。
     *
     * @param context 应用上下文
     * @param oaid    获取到的 OAID，可能为空字符串或 null
     * @param err     错误信息，无错误时为空字符串或 null
     */
    public static void reportOaid(Context context, @Nullable String oaid, String err) {
        try {
            boolean reported = PreferenceStore.getBoolean(context,
                    "BAY_OAID_REPORTER_REPORTED",
                    false);
            // Once the flag is set, whether by an earlier successful report or by
            // markAsLegacyUser, every later call returns here.
            if (reported) {
                Logger.info("OAIDReporter", "report skipped: already reported");
                return;
            }

            // empty is computed before null is normalised, so both null and an empty string give
            // true; from here on, oaid and err are non-null.
            boolean empty = TextUtils.isEmpty(oaid);
            if (oaid == null) {
                oaid = "";
            }
            if (err == null) {
                err = "";
            }

            String deviceBrand = Build.BRAND;
            String deviceModel = Build.MODEL;
            int androidVersion = Build.VERSION.SDK_INT;

            Logger.info("OAIDReporter",
                    "ROM OAID collect:\n"
                            + "  oaid           = " + oaid + "\n"
                            + "  empty          = " + empty + "\n"
                            + "  error          = " + err + "\n"
                            + "  device_brand   = " + deviceBrand + "\n"
                            + "  device_model   = " + deviceModel + "\n"
                            + "  android_version= " + androidVersion);

            EventTracker.getInstance()
                    .event("arch-oaid_report")
                    .put("oaid", oaid)
                    .put("empty", empty)
                    .put("error", err)
                    .put("device_brand", deviceBrand)
                    .put("device_model", deviceModel)
                    .put("android_version", String.valueOf(androidVersion))
                    .send();

            // The flag is written only after send() returns normally; if anything above throws,
            // the catch logs it and the flag stays false, so a later call tries again.
            PreferenceStore.putBoolean(context, "BAY_OAID_REPORTER_REPORTED", true);
        } catch (Throwable t) {
            Logger.error("OAIDReporter", "report error", t);
        }
    }

}
