/*
 * Routes WeChat callback intents into a WXEntryHelper for the life of this activity. onCreate
 * builds the helper with the subclass's app id and handles the launch intent, and onNewIntent
 * passes each later intent on. onDestroy releases the helper so no result is broadcast after the
 * activity is gone.
 */
package com.solvilix.biz.sharing.plugin.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 需要传递wx-appId，使用了 WXEntryHelper
 */
public abstract class BaseWXEntryActivity extends Activity {
    private WXEntryHelper mEntryHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEntryHelper = new WXEntryHelper(this, getAppId());
        mEntryHelper.setLaunchAppListener(getLaunchAppFromWXListener());
        mEntryHelper.handleLaunchIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEntryHelper.release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        PushAutoTrackHelper.onNewIntent(this, intent);
        super.onNewIntent(intent);
        mEntryHelper.handleNewIntent(intent);
    }

    /**
     * Supplies the WeChat app id used to create the helper's API object; it is read once, in
     * onCreate, before any intent is handled.
     */
    protected abstract String getAppId();

    protected WXEntryHelper.LaunchAppListener getLaunchAppFromWXListener() {
        return null;
    }
}
