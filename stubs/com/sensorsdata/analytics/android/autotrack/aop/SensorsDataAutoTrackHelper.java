package com.sensorsdata.analytics.android.autotrack.aop;

import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;

/**
 * Stand-in for the analytics SDK's auto-track hooks (the SDK is not served here). The real SDK turns these
 * calls into click events; this stand-in records nothing.
 */
public class SensorsDataAutoTrackHelper {

    public static void trackViewOnClick(View view) {
    }

    public static void trackMenuItem(Object target, MenuItem menuItem) {
    }

    public static void trackDialog(DialogInterface dialogInterface, int whichButton) {
    }
}
