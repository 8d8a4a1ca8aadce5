/*
 * Defines a host that exposes its Activity and an optional Intent, and lets components add and
 * remove lifecycle callbacks. The nested interface mirrors Activity lifecycle and menu, permission
 * and result events, some returning a boolean. Every default forwards to the matching static
 * method in ActivityCallbacks, passing this as self.
 */
package app.activity.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public interface ActivityHost {

    /**
     * The callback parameter is marked non-null; removeCallbacks takes the same kind of reference.
     */
    void addCallbacks(@NonNull ActivityLifecycleCallbacks callback);

    void removeCallbacks(@NonNull ActivityLifecycleCallbacks callback);

    /**
     * Declared non-null, whereas getIntent may return null.
     */
    @NonNull
    Activity getActivity();

    @Nullable
    Intent getIntent();

    /**
     * 宿主 Activity 的生命周期回调. Each method defaults to the body in ActivityCallbacks, so an
     * implementer overrides only the callbacks it needs.
     */
    interface ActivityLifecycleCallbacks {

        default void onCreate(@Nullable Intent intent, @Nullable Bundle savedInstanceState) { ActivityCallbacks.onCreate(this, intent, savedInstanceState); }

        /**
         * Default returns false.
         */
        default boolean onBackPressed() { return ActivityCallbacks.onBackPressed(this); }

        /**
         * The annotation matches the one on ActivityCallbacks.onOptionsItemSelected, whose body
         * records the menu click.
         */
        @SensorsDataInstrumented
        default boolean onOptionsItemSelected(MenuItem item) { return ActivityCallbacks.onOptionsItemSelected(this, item); }

        default boolean onCreateOptionsMenu(Menu menu) { return ActivityCallbacks.onCreateOptionsMenu(this, menu); }

        default void onPostCreate(Bundle savedInstanceState) { ActivityCallbacks.onPostCreate(this, savedInstanceState); }

        default void onSaveInstanceState(Bundle outState) { ActivityCallbacks.onSaveInstanceState(this, outState); }

        default void onNewIntent(Intent intent) { ActivityCallbacks.onNewIntent(this, intent); }

        default void onResume() { ActivityCallbacks.onResume(this); }

        default void onPause() { ActivityCallbacks.onPause(this); }

        default void onStart() { ActivityCallbacks.onStart(this); }

        default void onStop() { ActivityCallbacks.onStop(this); }

        default void onDestroy() { ActivityCallbacks.onDestroy(this); }

        default boolean onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults) {
            return ActivityCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }

        /**
         * Default does nothing with the result.
         */
        default void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) { ActivityCallbacks.onActivityResult(this, requestCode, resultCode, data); }


    }

}
