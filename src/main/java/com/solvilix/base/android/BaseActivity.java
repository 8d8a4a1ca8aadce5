/*
 * Base activity that forwards each Android lifecycle and input callback to the registered
 * ActivityCallbacks listeners, in the order they were registered. For back, activity results,
 * menus and permissions, the first listener that returns true consumes the event and the framework
 * default is skipped. State listeners are stored by state id and are fired only on destroy. After
 * setContentView the toolbar is looked up once it is found, and the status bar is tinted for night
 * mode. One loading dialog is reused across show and dismiss calls, and common response exceptions
 * are mapped to toasts.
 */
package com.solvilix.base.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.solvilix.base.http.exception.HttpRespException;
import com.solvilix.base.http.exception.NetworkRespException;
import com.solvilix.base.http.exception.RespException;
import com.solvilix.biz.common.utils.NightModeUtils;
import com.solvilix.lib.runtime.ui.Renderable;
import com.solvilix.tools.mvp.BaseMvpActivity;

import activity.ActivityRenderable;
import app.res3.IdRes2;
import app.res3.StringIds;
import app.res3.ColorRes;

import softbar.SoftBar;
import loading.LoadingDialog;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends BaseMvpActivity implements ActivityRenderable {

    /**
     * Set in onCreate and read by onKeyDown, so volume handling depends on onCreate having run.
     */
    private AudioManager mAudioManger;

    /**
     * a dialog which will be displayed in case of long time works.
     */
    private LoadingDialog mProgressDialog;

    // Lazy-created
    @Nullable
    private SparseArray<List<Renderable.StateListener>> mStateListeners;
    // Lazy-created when registerLifecycleListener() is invoked first time.
    @Nullable
    private List<ActivityRenderable.ActivityCallbacks> mListeners;

    /**
     * Holds the result of the last lookup in getToolbar; it stays null while no toolbar view is
     * found, so each later call tries the lookup again.
     */
    private Toolbar mToolbar;
    /**
     * Created lazily by getSoftBar and then reused by every status bar change.
     */
    private SoftBar mSoftBar;

    private void callStateListener(Renderable.State state) {
        if (mStateListeners == null) return;
        List<Renderable.StateListener> stateListeners = mStateListeners.get(state.getId());
        if (stateListeners == null) return; // No listener.
        // The loop runs over a copy, so a listener may unbind itself inside onStateChanged without
        // breaking the iteration.
        for (Renderable.StateListener listener : new ArrayList<>(stateListeners)) {
            listener.onStateChanged(state);
        }
    }

    protected final String TAG = getClass().getName();

    /**
     * Reports whether the state has already been reached, so a late binder is still told about it.
     * Only DESTROY can report true, through isDestroyed(); every other state reports false.
     */
    private boolean checkIfHappened(Renderable.State state) {
        if (state == Renderable.State.DESTROY) {
            return isDestroyed();
        } else {
            return false;
        }
    }

    @Nullable
    private List<ActivityRenderable.ActivityCallbacks> getLifecycleListenersSnapshot() {
        if (mListeners == null || mListeners.isEmpty()) {
            return null;
        } else {
            return new ArrayList(mListeners);
        }
    }

    /**
     * Remind you to do the actual things when implement it.
     */
    @Deprecated
    public abstract void home();

    @Override
    public void bindState(@NonNull Renderable.State state, @NonNull Renderable.StateListener listener) {
        // A listener bound after destruction is notified at once and is still stored; because
        // onDestroy has already run, it will not be called again.
        if (checkIfHappened(state)) {
            listener.onStateChanged(state);
        }
        if (mStateListeners == null) {
            mStateListeners = new SparseArray<>();
        }
        int id = state.getId();
        List<Renderable.StateListener> stateListeners = mStateListeners.get(id);
        if (stateListeners == null) {
            stateListeners = new ArrayList<>();
            mStateListeners.put(id, stateListeners);
        }
        stateListeners.add(listener);
    }

    @Override
    public void unbindState(@NonNull Renderable.State state, @NonNull Renderable.StateListener listener) {
        if (mStateListeners == null) return;
        List<Renderable.StateListener> stateListeners = mStateListeners.get(state.getId());
        if (stateListeners == null) return;
        // ArrayList.remove drops only the first equal entry, so a listener bound twice for one
        // state needs two unbinds.
        stateListeners.remove(listener);
    }

    /**
     * Duplicates are not filtered; a listener registered twice receives every callback twice.
     */
    public void registerLifecycleListener(@NonNull ActivityCallbacks listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        mListeners.add(listener);
    }

    public void unregisterLifecycleListener(@NonNull ActivityCallbacks listener) {
        if (mListeners == null) return;
        mListeners.remove(listener);
    }

    @Override
    public void onBackPressed() {
        List<ActivityCallbacks> listenersSnapshot = getLifecycleListenersSnapshot();
        if (listenersSnapshot != null) {
            for (ActivityCallbacks listener : listenersSnapshot) {
                // Stops at the first listener that consumes the event; neither later listeners nor
                // the default back handling run.
                if (listener.onBackPressed(this)) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Deprecated
    public void showErrorToast(String toastErrorMessage) {
        // Every deprecated toast variant goes through showToast, so an empty message shows
        // nothing.
        showToast(toastErrorMessage);
    }

    @Deprecated
    public void showSuccessToast(String toastSuccessMessage) {
        showToast(toastSuccessMessage);
    }

    @Deprecated
    public void showWarningToast(String toastWarningMessage) {
        showToast(toastWarningMessage);
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Logs debug/information to console.
     */
    protected void d(String message) {
        Log.d(TAG, message);
    }

    /**
     * Dismisses loading dialog.
     *
     * @see {@link #showProgressDialog}
     */
    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the reference makes the next showProgressDialog build a new dialog with a
            // new dismiss listener.
            mProgressDialog = null;
        }
    }

    /**
     * You can override it to look for your toolbar by different id, or a view just looks like a toolbar (CustomView)
     */
    protected Toolbar findToolbarById() {
        //获取应用的toolbar
        return (Toolbar) findViewById(IdRes2.toolbar_base);
    }

    /**
     * Acquires the height of action bar
     */
    public int getActionBarHeight() {
        // The toolbar height is 0 until the view has been laid out; with no toolbar, the height
        // comes from the theme's actionBarSize, or 0 if that attribute does not resolve.
        if (getToolbar() != null) {
            return getToolbar().getHeight();
        } else {
            int height = 0;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
            return height;
        }
    }

    public SoftBar getSoftBar() {
        if (mSoftBar == null) {
            mSoftBar = new SoftBar(this);
        }
        return mSoftBar;
    }

    /**
     * 获取当前页面的toolbar
     */
    protected Toolbar getToolbar() {
        if (mToolbar == null) {
            Toolbar toolbar = findToolbarById();
            mToolbar = toolbar;
            if (toolbar != null) {
                // Installs the found toolbar as the support action bar and turns on its up arrow;
                // the home item is then handled in onOptionsItemSelected.
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        return mToolbar;
    }

    /**
     * Returns true when the exception was handled here. The dialog is dismissed for every
     * exception. An HTTP 404 shows the server toast and a network exception shows the network
     * toast. Any other case, for example HTTP 500, returns false and is left to the caller.
     */
    public boolean handleCommonException(RespException exception) {
        dismissProgressDialog();
        if (exception instanceof HttpRespException) {
            int status = ((HttpRespException) exception).getHttpCode();
            switch (status) {
                case 404: {
                    serverFailure();
                    return true;
                }
            }
        }
        if (exception instanceof NetworkRespException) {
            networkFailure();
            return true;
        }
        return false;
    }

    /**
     * Toast message if the server goes wrong.
     */
    public void serverFailure() {
        showToast(getString(StringIds.common_text_msg_server_failure));
    }

    /**
     * Toast message if network goes wrong.
     */
    public void networkFailure() {
        // No toast is shown while the activity is finishing; the application context is used so
        // the toast does not depend on this activity.
        if (isFinishing()) return;
        Toast.makeText(getApplication(), "网络不给力，请检查网络", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                // A consuming listener also stops super from running, so fragments do not receive
                // that result through the activity.
                if (listener.onActivityResult(this, requestCode, resultCode, data)) {
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Listeners must be registered before this point to receive onCreate. Ones added
        // later in a subclass's onCreate miss it.
        super.onCreate(savedInstanceState);
        // This action bar comes from the theme; a toolbar set later by setContentView gets the
        // same up arrow in getToolbar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mAudioManger = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners == null) return;
        Intent intent = getIntent();
        // getIntent() is read once, and every listener receives the same intent together with the
        // saved state, which may be null.
        for (ActivityCallbacks listener : listeners) {
            listener.onCreate(this, intent, savedInstanceState);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                // Returning true from a listener reports the menu as shown and skips super, along
                // with any later listeners.
                if (listener.onCreateOptionsMenu(this, menu)) {
                    return true;
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the dialog window from outliving the activity.
        // Lifecycle listeners run before the DESTROY state listeners, and both run while the
        // activity is still alive.
        dismissProgressDialog();
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                listener.onDestroy(this);
            }
        }
        callStateListener(Renderable.State.DESTROY);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Both volume keys are always consumed and always adjust the music stream, showing
                // the system volume UI and playing a feedback sound; all other keys fall through
                // to super.
                mAudioManger.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManger.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                // Every listener is told before super; this class never calls setIntent, so
                // getIntent() still returns the first intent unless a listener or subclass updates
                // it.
                listener.onNewIntent(this, intent);
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    @SensorsDataInstrumented
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item always finishes the activity without asking the listeners. Every path
        // calls the auto-track helper exactly once before returning.
        if (item.getItemId() == android.R.id.home) {
            finish();
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return true;
        } else {
            List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
            if (listeners != null) {
                for (ActivityCallbacks listener : listeners) {
                    if (listener.onOptionsItemSelected(this, item)) {
                        SensorsDataAutoTrackHelper.trackMenuItem(this, item);
                        return true;
                    }
                }
            }
            boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
            SensorsDataAutoTrackHelper.trackMenuItem(this, item);
            return onOptionsItemSelected;
        }
    }

    @Override
    protected void onPause() {
        // Teardown callbacks (pause, stop, destroy) reach listeners before super, while setup
        // callbacks (start, resume) reach them after super, so listeners always see the activity
        // in a consistent state.
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                listener.onPause(this);
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                // The first listener that returns true keeps the result from reaching super and
                // any later listener.
                if (listener.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
                    return;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                // Listeners receive this before super restores view state.
                listener.onRestoreInstanceState(this, savedInstanceState);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners == null) return;
        for (ActivityCallbacks listener : listeners) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Runs after super has written the view state, so listeners add their own entries to the
        // same bundle.
        super.onSaveInstanceState(outState);
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                listener.onSaveInstanceState(this, outState);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the cached field instead of calling getToolbar, so no lookup happens here. Alpha
        // 255 is fully opaque, and each start restores it whatever it was set to before.
        View toolbarView = mToolbar;
        if (toolbarView != null && toolbarView.getBackground() != null) {
            toolbarView.getBackground().setAlpha(255);
        }
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners == null) return;
        for (ActivityCallbacks listener : listeners) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        List<ActivityCallbacks> listeners = getLifecycleListenersSnapshot();
        if (listeners != null) {
            for (ActivityCallbacks listener : listeners) {
                listener.onStop(this);
            }
        }
        super.onStop();
    }

    /**
     * Shows a msg by {@link Toast}, unless the message is empty.
     */
    @Override
    public void showToast(String toastMessage) {
        // TextUtils.isEmpty treats both null and "" as empty, so neither shows a toast.
        if (TextUtils.isEmpty(toastMessage)) return;
        Toast.makeText(getApplication(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from the dismiss listener that showProgressDialog attaches to the dialog; subclasses
     * override it to react when the dialog closes.
     */
    protected void onProgressDialogDismiss() {
        // NOP
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs after the layout is attached, so findToolbarById can find the toolbar, and then
        // applies the status bar colours.
        getToolbar();
        statusBarModeChange();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        getToolbar();
        statusBarModeChange();
    }

    /**
     * 设置状态栏颜色,自适应夜间模式
     */
    public void statusBarModeChange() {
        // The same toolbar colour is used in both modes; night mode only decides whether the bar
        // is treated as a dark or a light background.
        if (!NightModeUtils.shouldUseNightMode()) {
            getSoftBar().setLightBackground(ColorRes.color_base_toolbar_bg);
        } else {
            getSoftBar().setDarkBackground(ColorRes.color_base_toolbar_bg);
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public Activity getActivity() {
        return this;
    }

    public void showProgressDialog(boolean cancelable) {
        showProgressDialog(null, cancelable);
    }

    @Override
    public void showProgressDialog() {
        showProgressDialog(null);
    }

    /**
     * Displays a loading dialog which could be cancelled.
     */
    @Override
    public void showProgressDialog(String message) {
        // Overloads default the message to null and cancelable to true.
        showProgressDialog(message, true);
    }

    public void showToast(int resId) {

        // Unlike showToast(String), this overload shows the toast without any check.
        Toast.makeText(getApplication(), resId, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog(String message, boolean cancelable) {
        // Nothing is shown while the activity is finishing.
        if (isFinishing()) return;
        if (mProgressDialog == null) {
            mProgressDialog = new LoadingDialog(this);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onProgressDialogDismiss();
                }
            });
        }
        // Cancelable is applied after show on every call, so each call overrides the setting of
        // the previous one, even while the same dialog is already on screen.
        mProgressDialog.show(message);
        mProgressDialog.setCancelable(cancelable);
    }
}
