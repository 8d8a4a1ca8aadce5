/*
 * Declares a Renderable variant for renderers backed by an Activity, together with a nested
 * callback interface whose methods mirror the Activity's lifecycle and event hooks. Each callback
 * receives the Activity it concerns as its first argument.
 */
package activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvilix.lib.runtime.ui.Renderable;

/**
 * 只有基于Activity 的 Render 需要实现这个接口，其他的直接实现Renderable
 *
 */
public interface ActivityRenderable extends Renderable {
    interface ActivityCallbacks {
        void onRestoreInstanceState(Activity activity, Bundle savedInstanceState);
        
        void onSaveInstanceState(Activity activity, Bundle outState);
        
        /**
         * Both intent and savedInstanceState may be null, so implementations must check them.
         */
        void onCreate(Activity activity, @Nullable Intent intent, @Nullable Bundle savedInstanceState);
        
        /**
         * Both arrays are declared non-null; under Android's permission API, grantResults holds
         * one entry per requested permission, in the same order as permissions.
         */
        boolean onRequestPermissionsResult(Activity activity, int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults);
        
        void onNewIntent(Activity activity, Intent intent);
        
        boolean onBackPressed(Activity activity);
        
        /**
         * data is nullable because a finished activity may return no result Intent.
         */
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data);
        
        boolean onOptionsItemSelected(Activity activity, MenuItem item);
        
        boolean onCreateOptionsMenu(Activity activity, Menu menu);
        
        void onDestroy(Activity activity);
        
        void onPause(Activity activity);
        
        void onResume(Activity activity);
        
        void onStart(Activity activity);
        
        void onStop(Activity activity);
    }
}
