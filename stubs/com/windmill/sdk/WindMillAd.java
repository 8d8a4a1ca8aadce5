package com.windmill.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad SDK's entry point (com.windmill.sdk is not served). Init always answers success on the
 * main thread; the ad network behind it fills nothing unless {@link StandInAdNetwork#fill} was called.
 */
public class WindMillAd {

    private static final WindMillAd INSTANCE = new WindMillAd();

    private boolean debugEnable;
    private boolean personalizedAdvertisingOn;
    private String appId;
    private WMAdConfig config;

    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int code, String message);
    }

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    public void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
        personalizedAdvertisingOn = on;
    }

    public void startWithAppId(Context context, String appId, WMAdConfig config, final WindMillAdInitListener listener) {
        this.appId = appId;
        this.config = config;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInitSuccess();
                }
            }
        });
    }

    public String getAppId() {
        return appId;
    }

    public WMAdConfig getConfig() {
        return config;
    }
}
