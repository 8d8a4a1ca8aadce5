/*
 * Chooses and applies the app-wide night mode. A ThemeConfig that exists and is enabled overrides
 * the user's stored preference, and applyNightMode pushes the result to AppCompatDelegate.
 */
package com.solvilix.biz.common.utils;

import androidx.appcompat.app.AppCompatDelegate;

import com.solvilix.base.android.AppContext;

import theme.ThemeConfig;

import prefs.PreferenceStore;

public class NightModeUtils {

    /**
     * 是否是夜间模式
     */
    public static boolean isNightMode(){
        return PreferenceStore.getBoolean(AppContext.getContext(), "key_current_mode", false);
    }

    /**
     * 设置夜间模式
     */
    public static void applyNightMode() {
        if (shouldUseNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * 是否使用夜间模式
     */
    public static boolean shouldUseNightMode() {
        // Both checks must pass; otherwise the stored key_current_mode flag, which defaults to
        // false, decides.
        if (ThemeConfig.hasConfig() && ThemeConfig.isEnabled()) {
            return ThemeConfig.isNightMode();
        } else {
            return isNightMode();
        }
    }
}
