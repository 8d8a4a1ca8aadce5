/*
 * Keeps the Application passed to its constructor and offers two empty start hooks for subclasses.
 * Its other constructor arguments are accepted and not stored. The parameter list must stay
 * exactly as it is, because HotLoadApplication looks this constructor up by reflection.
 */
package com.solvilix.biz.hotload.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The app's start code behind {@link HotLoadApplication}, created by it with this constructor.
 */
public class HotLoadApplicationDelegate {

    private final Application mApplication;

    public HotLoadApplicationDelegate(Application application, int version, boolean installOnVersionUpgrade,
                                      long bootApkModifyTimeOffset, long hotloadApkModifyTimeOffset,
                                      Intent bootLoadActivity) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void onBaseContextAttached(Context context) {
    }

    public void onCreate() {
    }
}
