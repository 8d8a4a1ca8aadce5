package com.solvilix.biz.hotload.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.solvilix.base.android.AppContext;

import app.runtime.AppRuntime;
import hotpatch.HotLoadUtils;

/**
 * Opened by the splash when a patch was installed since the last start: the app restarts so the
 * patch applies.
 */
public class HotLoadActivity extends Activity {

    /** Turns the screen on or off for the whole app (off when boot is skipped). */
    public static void setEnabled(boolean enabled) {
        Context context = AppContext.getContext();
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, HotLoadActivity.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HotLoadUtils.log("restart to apply patch " + HotLoadUtils.getInstalledPatch(this));
        HotLoadUtils.clearInstalledPatch(this);
        AppRuntime.sendRestartCommand(this);
        finish();
    }
}
