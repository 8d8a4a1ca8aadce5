package app.activity.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

/**
 * getActivity is declared non-null, while getIntent may return null.
 */
public interface ActivityHost {

    void addCallbacks(@NonNull ActivityLifecycleCallbacks callback);

    void removeCallbacks(@NonNull ActivityLifecycleCallbacks callback);

    @NonNull
    Activity getActivity();

    @Nullable
    Intent getIntent();

    /**
     * 宿主 Activity 的生命周期回调
     */
    interface ActivityLifecycleCallbacks {

        /**
         * Both the intent and the saved state may be null, for example on a first launch with no
         * saved state.
         */
        void onCreate(@Nullable Intent intent, @Nullable Bundle savedInstanceState);

        boolean onBackPressed();

        @SensorsDataInstrumented
        boolean onOptionsItemSelected(MenuItem item);

        boolean onCreateOptionsMenu(Menu menu);

        void onPostCreate(Bundle savedInstanceState);

        void onSaveInstanceState(Bundle outState);

        void onNewIntent(Intent intent);

        void onResume();

        void onPause();

        void onStart();

        void onStop();

        void onDestroy();

        boolean onRequestPermissionsResult(int requestCode,
                                           @androidx.annotation.NonNull String[] permissions,
                                           @androidx.annotation.NonNull int[] grantResults);

        void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);


    }

}
