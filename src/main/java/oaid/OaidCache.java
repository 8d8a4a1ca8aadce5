package oaid;

import android.content.Context;

import androidx.annotation.Nullable;

import logging.Logger;
import prefs.PreferenceStore;

/**
 * OAID 本地缓存管理器。
 *
 * <p>用于将已获取的 OAID 持久化到本地，供下次冷启动时读取。
 *
 * <p>主要职责：
 * <ul>
 *   <li>{@link #readCachedOaid()} — 冷启动时读取缓存的 OAID
 *   <li>{@link #saveToCache(String, String, String)} — 保存获取到的标识符
 * </ul>
 */
public class OaidCache {

    /**
     * Holds the application context so the cache never keeps an Activity alive.
     */
    private final Context appContext;

    public OaidCache(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * 读取缓存中的 OAID。
     *
     * @return 缓存的 OAID 字符串，若缓存为空或不存在返回 {@code null}
     */
    @Nullable
    public String readCachedOaid() {
        // Returns null, not empty, when nothing is stored; OaidInitializer uses null to detect a
        // launch without cache.
        return PreferenceStore.getString(appContext, "BAY_OAID_CACHE", null);
    }

    /**
     * 将 OAID、VAID、AAID 持久化到本地。
     *
     */
    public void saveToCache(String oaid, String vaid, String aaid) {
        // Failures are logged and swallowed, so callers cannot tell whether all three keys were
        // written.
        try {
            PreferenceStore.putString(appContext, "BAY_OAID_CACHE", oaid);
            PreferenceStore.putString(appContext, "BAY_VAID_CACHE", vaid);
            PreferenceStore.putString(appContext, "BAY_AAID_CACHE", aaid);
            Logger.info("OAIDCache", "OAID saved to cache successfully");
        } catch (Exception e) {
            Logger.error("OAIDCache", "Failed to save to cache", e);
        }
    }

}
