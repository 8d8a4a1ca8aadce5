/*
 * Holds the default bodies for the ActivityHost.ActivityLifecycleCallbacks methods, each receiving
 * the callback instance as self. All void methods do nothing and all boolean methods return false.
 * Only onOptionsItemSelected does work: it records the menu click through the Sensors Data
 * auto-track helper before returning false.
 */
package app.activity.lifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public final class ActivityCallbacks {
    public static void onCreate(ActivityHost.ActivityLifecycleCallbacks self, @Nullable Intent intent, @Nullable Bundle savedInstanceState) {}

    public static boolean onBackPressed(ActivityHost.ActivityLifecycleCallbacks self) { return false; }

    @SensorsDataInstrumented
    public static boolean onOptionsItemSelected(ActivityHost.ActivityLifecycleCallbacks self, MenuItem item) {
        // Runs for every implementer that does not override onOptionsItemSelected, and the method
        // still returns false afterwards.
        SensorsDataAutoTrackHelper.trackMenuItem(self, item);
        return false;
    }

    public static boolean onCreateOptionsMenu(ActivityHost.ActivityLifecycleCallbacks self, Menu menu) { return false; }

    public static void onPostCreate(ActivityHost.ActivityLifecycleCallbacks self, Bundle savedInstanceState) {}

    public static void onSaveInstanceState(ActivityHost.ActivityLifecycleCallbacks self, Bundle outState) {}

    public static void onNewIntent(ActivityHost.ActivityLifecycleCallbacks self, Intent intent) {}

    public static void onResume(ActivityHost.ActivityLifecycleCallbacks self) {}

    public static void onPause(ActivityHost.ActivityLifecycleCallbacks self) {}

    public static void onStart(ActivityHost.ActivityLifecycleCallbacks self) {}

    public static void onStop(ActivityHost.ActivityLifecycleCallbacks self) {}

    public static void onDestroy(ActivityHost.ActivityLifecycleCallbacks self) {}

    public static boolean onRequestPermissionsResult(
            ActivityHost.ActivityLifecycleCallbacks self,
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // The permission result is ignored.
        return false;
    }

    public static void onActivityResult(ActivityHost.ActivityLifecycleCallbacks self, int requestCode, int resultCode, @Nullable Intent data) {}
}
