/*
 * Reads the per-user BdcSetting cached as JSON in PreferenceStore. In com.solvilix.sentence it
 * overlays two fields from that app's own SharedPreferences, and it normalizes the auto-play mode
 * before returning the setting. getAudioType maps the resulting mode label to an AudioType. For
 * other packages the field accessors read back through getBdcSetting; for the sentence package
 * they read the words-{userId} preferences directly, so neither path recurses.
 */
package com.solvilix.biz.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.solvilix.base.http.Model;
import com.solvilix.biz.common.UserSession;
import com.solvilix.biz.common.constant.AudioType;
import com.solvilix.biz.common.model.BdcSetting;

import prefs.PreferenceStore;

public class BdcSettingUtils {

    /**
     * Never returns null. A missing or empty cached JSON gives a default BdcSetting. For
     * com.solvilix.sentence, two fields come from that app's own per-user preferences.
     */
    public static BdcSetting getBdcSetting(Context context) {
        BdcSetting setting = loadCachedSetting(context);
        if (setting == null) {
            setting = new BdcSetting();
        }
        if (context.getPackageName().equals("com.solvilix.sentence")) {
            setting.cnDefinitionStatus = isCnDefinitionEnabled(context);
            setting.autoPlayMode = getAutoPlayMode(context);
        }
        // Runs last, so a "关闭发音" mode from either source is replaced by "美音" before any caller
        // sees it.
        normalizeAutoPlayMode(setting);
        return setting;
    }

    /**
     * Compares the mode label against fixed strings and falls back to US for a null or
     * unrecognized label.
     */
    public static AudioType getAudioType(Context context) {
        BdcSetting setting = getBdcSetting(context);
        if (setting != null) {
            String mode = setting.autoPlayMode;
            if (TextUtils.equals("美音", mode)) {
                return AudioType.US;
            } else if (TextUtils.equals("英音", mode)) {
                return AudioType.UK;
            } else if (TextUtils.equals("关闭发音", mode)) {
                return AudioType.MUTE;
            }
        }
        return AudioType.US;
    }

    @Nullable
    private static BdcSetting loadCachedSetting(Context context) {
        if (context == null) {
            return null;
        }
        // The key carries the current user's prefix, so each user has a separate cached setting.
        String key = UserSession.getUserKeyPrefix(context) + "user_setting";
        String jsonSetting = PreferenceStore.getString(context, key, "");
        if (TextUtils.isEmpty(jsonSetting)) {
            return null;
        }
        // Only a non-empty string reaches the JSON parser.
        return Model.fromJson(jsonSetting, BdcSetting.class);
    }

    private static String getAutoPlayMode(Context context) {
        if (!context.getPackageName().equals("com.solvilix.sentence")) {
            return getBdcSetting(context).autoPlayMode;
        }
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
        // When nothing is stored, the mode defaults to the "美音" label.
        return pref.getString("setting_audio_type", "美音");
    }

    public static boolean isCnDefinitionEnabled(Context context) {
        if (!context.getPackageName().equals("com.solvilix.sentence")) {
            return getBdcSetting(context).cnDefinitionStatus;
        }
        SharedPreferences pref = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
        // When nothing is stored, the setting defaults to enabled.
        return pref.getBoolean("setting_collins_cnen_enable", true);
    }

    private static String getPrefsName(Context context) {
        // For example, user 42 reads the preferences file words-42.
        return "words-" + UserSession.getUserId(context);
    }

    public static void normalizeAutoPlayMode(BdcSetting setting) {
        if (setting == null || !"关闭发音".equals(setting.autoPlayMode)) {
            return;
        }
        setting.autoPlayMode = "美音";
    }
}
