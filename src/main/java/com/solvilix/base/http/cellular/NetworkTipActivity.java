/*
 * Shows a bottom-aligned tip dialog offering to enable cellular assist. The close button, the
 * enable button, the no-more-remind button, the back key and a 5-second auto-dismiss timer each
 * send one local ACTION_NETWORK_TIP broadcast with a user_action extra and then finish.
 * NetworkTipManager receives that broadcast and applies the choice. The activity also finishes on
 * ACTION_CLOSE_TIP_ACTIVITY, through a receiver registered in onCreate and removed in onDestroy.
 * The timer runs only while the activity is resumed: onResume starts a fresh 5-second countdown
 * and onPause cancels it.
 */
package com.solvilix.base.http.cellular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilix.biz.common.BizActivity;

import org.jetbrains.annotations.NotNull;

import app.res3.IdRes2;
import app.res3.LayoutIds;

public class NetworkTipActivity extends BizActivity {
    /**
     * Bound to the main looper, so the auto-dismiss runnable runs on the UI thread, where finish
     * and isFinishing may be called.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mAutoDismissRunnable;
    /**
     * Counted from the latest onResume. For example, pausing after 3 s and resuming restarts the
     * full 5 s.
     */
    private static final long AUTO_DISMISS_DELAY = 5000L;
    public static final String ACTION_NETWORK_TIP = "com.solvilix.tools.media.network.TIP_ACTION";
    public static final String ACTION_CLOSE_TIP_ACTIVITY = "com.solvilix.tools.media.network.CLOSE_TIP_ACTION";
    /**
     * The extra key and the four values below form the contract with the switch in
     * NetworkTipManager's receiver. Any other value is ignored there.
     */
    public static final String EXTRA_USER_ACTION = "user_action";
    public static final String ACTION_VALUE_ENABLE = "enable";
    public static final String ACTION_VALUE_CLOSED = "closed";
    public static final String ACTION_VALUE_NO_MORE = "no_more";
    public static final String ACTION_VALUE_DISMISSED = "dismissed";


    /**
     * The isFinishing guard keeps a close request from calling finish a second time on an activity
     * that is already closing.
     */
    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CLOSE_TIP_ACTIVITY.equals(intent.getAction())) {
                if (!isFinishing()) {
                    finish();
                }
            }
        }
    };

    /**
     * Clearing the reference makes repeated calls harmless, for example onPause after the timer
     * has already been cancelled.
     */
    private void cancelAutoDismiss() {
        if (mAutoDismissRunnable != null) {
            mHandler.removeCallbacks(mAutoDismissRunnable);
            mAutoDismissRunnable = null;
        }
    }

    /**
     * The broadcast is sent before finish, so the manager learns the user's choice even though
     * this activity is going away.
     */
    private void sendBroadcastAndFinish(String action) {
        Intent intent = new Intent(ACTION_NETWORK_TIP);
        intent.putExtra(EXTRA_USER_ACTION, action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    private void setupAutoDismiss() {
        cancelAutoDismiss(); // Ensure no previous task is running
        // The isFinishing check stops a late timer from reporting "dismissed" after another path
        // has already finished the activity.
        mAutoDismissRunnable = () -> {
            if (!isFinishing()) {
                sendBroadcastAndFinish(ACTION_VALUE_DISMISSED);
            }
        };
        mHandler.postDelayed(mAutoDismissRunnable, AUTO_DISMISS_DELAY);
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit path, including the close broadcast, uses a fade-out with no enter animation
        // for the screen underneath.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @NotNull
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return super.getDefaultViewModelCreationExtras();
    }

    @Override
    public void onBackPressed() {
        // Reports "closed" to the manager before the default back handling runs.
        sendBroadcastAndFinish(ACTION_VALUE_CLOSED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.tools_media_layout_mobile_tip_dialog);

        // Configure window for bottom-aligned dialog
        Window window = getWindow();
        // Anchored to the bottom at full width and content height, so the activity looks like a
        // bottom sheet.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        // A touch outside the dialog finishes the activity without a broadcast. That path sends no
        // user_action, so listeners get no onTipDismissed for it.
        setFinishOnTouchOutside(true);

        // 关闭按钮
        View closeButton = findViewById(IdRes2.tools_media_iv_close);
        closeButton.setOnClickListener(v -> sendBroadcastAndFinish(ACTION_VALUE_CLOSED));

        // 开启移动网络按钮
        View enableButton = findViewById(IdRes2.tools_media_tv_enable);
        enableButton.setOnClickListener(v -> sendBroadcastAndFinish(ACTION_VALUE_ENABLE));

        // 不再提醒按钮
        View noMoreRemindButton = findViewById(IdRes2.tools_media_tv_no_more_remind);
        noMoreRemindButton.setOnClickListener(v -> sendBroadcastAndFinish(ACTION_VALUE_NO_MORE));

        // Prevent clicks on the dialog body from dismissing the activity
        View dialogContainer = findViewById(IdRes2.tools_media_cl_dialog_container);
        if (dialogContainer != null) {
            dialogContainer.setOnClickListener(v -> {
                // Consume click event
            });
        }

        // Registered in onCreate rather than onResume, so a close request still works while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            mCloseReceiver,
            new IntentFilter(ACTION_CLOSE_TIP_ACTIVITY)
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cancelAutoDismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupAutoDismiss();
    }
}
