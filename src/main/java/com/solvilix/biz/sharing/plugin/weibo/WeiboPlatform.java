/*
 * Holds a Weibo SDK API object made for one activity. isInstalled reports whether the Weibo app is
 * present, and startAuth logs a warning when it is not.
 */
package com.solvilix.biz.sharing.plugin.weibo;

import android.app.Activity;

import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.solvilix.biz.sharing.sdk.weibo.WeiboAuthApi;
import com.solvilix.biz.sharing.sdk.weibo.WeiboShareApi;

import logging.Logger;

/**
 * Weibo sign-in and share for one activity through the Weibo SDK.
 */
public class WeiboPlatform implements WeiboAuthApi, WeiboShareApi {

    /**
     * Made once in the constructor and used by both startAuth and isInstalled.
     */
    private final IWBAPI api;

    public WeiboPlatform(Activity activity) {
        this.api = WBAPIFactory.createWBAPI(activity);
    }

    @Override
    public void startAuth() {
        if (!api.isWBAppInstalled()) {
            Logger.warn("WeiboPlatform", "weibo is not installed");
        }
    }

    @Override
    public void setAuthListener(AuthListener listener) {
    }

    @Override
    public boolean isInstalled() {
        return api.isWBAppInstalled();
    }
}
