/*
 * Restores the most recent APM configuration, saved as JSON under the preference key
 * "sentry_config", and pushes its sample rates into the static ApmMetrics configuration. The
 * manager is a lazily created, synchronized singleton. init must be called with a Context before
 * the rates take effect; without a cached config it changes nothing.
 */
package com.solvilix.core.apm;

import android.content.Context;
import android.text.TextUtils;

import logging.Logger;

import com.google.gson.Gson;

import java.util.TimeZone;

import net.ixredor.ApmMetrics;

import prefs.PreferenceStore;

/**
 * Sentry 配置管理器
 *
 * 从本地存储读取最近一次配置
 */
public class SentryConfigManager {

    private static final String TAG = "SentryConfigManager";

    private static SentryConfigManager instance;
    private boolean initialized = false;

    private SentryConfigManager() {}

    public static synchronized SentryConfigManager getInstance() {
        if (instance == null) {
            instance = new SentryConfigManager();
        }
        return instance;
    }

    /**
     * 初始化配置
     * @param context Context
     */
    public void init(Context context) {
        // Any failure while reading or parsing, such as malformed JSON, is logged and swallowed,
        // and the metrics config is left untouched.
        try {
            String configStr;

            // 从 preference 读取最近一次 config
            configStr = PreferenceStore.getString(context, "sentry_config", null);
            if (!TextUtils.isEmpty(configStr)) {
                Gson gson = new Gson();
                SentryConfig config = gson.fromJson(configStr, SentryConfig.class);

                // Gson yields null for JSON such as a bare null, and that case is logged as no
                // cache.
                if (config != null) {
                    Logger.d(TAG, "init: has cache " + configStr);
                    applySampleRates(config);
                    return;
                }
            }

            Logger.d(TAG, "init: no cache");

        } catch (Exception e){
            Logger.e(TAG, "init: error " + e.getMessage(), e);
        }
    }

    private void applySampleRates(SentryConfig config) {
        String timezone;
        try {
            // If the default zone cannot be read, the code proceeds as if it were Asia/Shanghai,
            // which selects the domestic rate below.
            timezone = TimeZone.getDefault().getID();
        } catch (Exception e) {
            timezone = "Asia/Shanghai";
            Logger.e(TAG, "setOkhttpProgressTreeTrace: error " + e.getMessage(), e);
        }

        // 按时区选择海外或国内采样率
        if (!TextUtils.equals(timezone, "Asia/Shanghai")) {
            ApmMetrics.metricsConfig.setSampleRate(config.apiOverseaSampleRate);
        } else {
            ApmMetrics.metricsConfig.setSampleRate(config.apiSampleRate);
        }
        // The zone used for the choice is also recorded on the metrics config.
        ApmMetrics.metricsConfig.setTimeZone(timezone);

        // The slow-request rate is optional; when it is absent, the value already in ApmMetrics is
        // not overwritten.
        if (config.apiSlowSampleRate != null) {
            ApmMetrics.metricsConfig.setSlowSampleRate(config.apiSlowSampleRate);
        }
    }
}
