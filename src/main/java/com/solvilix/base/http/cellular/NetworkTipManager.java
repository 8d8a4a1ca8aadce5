/*
 * Singleton that decides when the cellular tip may appear, starts NetworkTipActivity, and turns
 * the activity's result broadcast into settings changes and listener callbacks. init must run
 * before getInstance. Construction keeps the application context, loads NetworkOptimizationHelper
 * state and registers one local receiver. That receiver handles both the activity's
 * ACTION_NETWORK_TIP result and ACTION_REQUEST_SHOW_TIP requests sent from elsewhere.
 * showNetworkTip applies the cooldown, no-more-remind and assist checks, records the show time and
 * launches the activity. The user's choice returns as a user_action extra and is fanned out to the
 * registered listeners.
 */
package com.solvilix.base.http.cellular;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkTipManager {
    private static final String TAG = "NetworkTipManager";

    public static final String ACTION_REQUEST_SHOW_TIP = "com.solvilix.tools.media.network.ACTION_REQUEST_SHOW_TIP";
    /**
     * 600000 ms. For example, a tip shown at 12:00 blocks calls until 12:10; a call at 12:09 is
     * refused.
     */
    private static final long COOLDOWN_PERIOD_MS = 10 * 60 * 1000; // 10分钟冷却期

    private static volatile NetworkTipManager sInstance;
    private final Context mContext;
    /**
     * CopyOnWriteArrayList lets a listener add or remove listeners from inside a callback.
     * Iteration works on a snapshot, so the change takes effect from the next notification.
     */
    private final CopyOnWriteArrayList<OnNetworkTipListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Makes registerReceiver and unregisterReceiver idempotent, so repeated init or destroy calls
     * never register the receiver twice or unregister it when absent.
     */
    private boolean isReceiverRegistered = false;

    private final BroadcastReceiver mTipActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A show request still goes through shouldShowNetworkTip, so broadcasting it cannot
            // bypass the cooldown or the user's choices.
            if (ACTION_REQUEST_SHOW_TIP.equals(action)) {
                Log.d(TAG, "Received request to show network tip from broadcast.");
                showNetworkTip();
                return;
            }

            String userAction = intent.getStringExtra(NetworkTipActivity.EXTRA_USER_ACTION);
            if (userAction == null) {
                // 没有用户操作，不处理
                return;
            }

            Log.d(TAG, "Received user action from tip: " + userAction);
            // Only "enable" and "no_more" change stored settings. "closed" and "dismissed" both
            // map to onTipDismissed, and unknown values do nothing.
            switch (userAction) {
                case NetworkTipActivity.ACTION_VALUE_ENABLE:
                    // The setting is stored before listeners run, so a listener that reads
                    // NetworkOptimizationHelper already sees the new value.
                    NetworkOptimizationHelper.setCellularAssistEnabled(mContext, true);
                    notifyListeners(listener -> listener.onCellularAssistEnabled());
                    break;
                case NetworkTipActivity.ACTION_VALUE_NO_MORE:
                    NetworkOptimizationHelper.setNoMoreRemindEnabled(mContext, true);
                    notifyListeners(listener -> listener.onNoMoreRemindSelected());
                    break;
                case NetworkTipActivity.ACTION_VALUE_CLOSED:
                case NetworkTipActivity.ACTION_VALUE_DISMISSED:
                    notifyListeners(listener -> listener.onTipDismissed());
                    break;
            }
        }
    };

    /**
     * Callbacks run on the main thread, where LocalBroadcastManager delivers broadcasts, and in
     * the order listeners were added.
     */
    public interface OnNetworkTipListener {
        void onTipDismissed();
        void onCellularAssistEnabled();
        void onNoMoreRemindSelected();
    }

    private interface ListenerAction {
        void apply(OnNetworkTipListener listener);
    }

    private NetworkTipManager(@NonNull Context context) {
        // The application context is not an Activity, so showNetworkTip always adds
        // FLAG_ACTIVITY_NEW_TASK when it launches the tip.
        this.mContext = context.getApplicationContext();
        // 初始化帮助类
        NetworkOptimizationHelper.init(mContext);
        registerReceiver();
    }

    /**
     * Throws IllegalStateException until init has created the instance; it never creates one
     * itself.
     */
    public static NetworkTipManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("NetworkTipManager not initialized. Call init() first.");
        }
        return sInstance;
    }

    public static void init(Context context) {
        // Double-checked locking on the volatile field. Only the first context is used, and later
        // init calls only register the receiver again if destroy removed it.
        if (sInstance == null) {
            synchronized (NetworkTipManager.class) {
                if (sInstance == null) {
                    sInstance = new NetworkTipManager(context);
                }
            }
        } else {
            synchronized (NetworkTipManager.class) {
                sInstance.registerReceiver();
            }
        }
    }

    private void notifyListeners(ListenerAction action) {
        for (OnNetworkTipListener listener : listeners) {
            action.apply(listener);
        }
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NetworkTipActivity.ACTION_NETWORK_TIP);
            filter.addAction(ACTION_REQUEST_SHOW_TIP);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mTipActionReceiver, filter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mTipActionReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Null and duplicate listeners are ignored, so each listener gets at most one callback per
     * event.
     */
    public void addListener(OnNetworkTipListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * sInstance is not cleared. Later getInstance calls return this instance with no listeners, and
     * with no receiver until init is called again, which registers it again.
     */
    public void destroy() {
        // Closes any visible tip before the receiver is removed and listeners are cleared.
        hideNetworkTip();
        unregisterReceiver();
        listeners.clear();
    }

    /**
     * Closes the activity through its own close receiver. That path sends no user_action, so
     * listeners get no callback for it.
     */
    public void hideNetworkTip() {
        Log.d(TAG, "Sending request to hide network tip activity");
        Intent intent = new Intent(NetworkTipActivity.ACTION_CLOSE_TIP_ACTIVITY);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public void removeListener(OnNetworkTipListener listener) {
        listeners.remove(listener);
    }

    /**
     * 重置所有网络提示设置
     */
    public void resetSettings() {
        // Also switches CellularAssist off and clears the last-shown time, so the next show
        // request can pass every check.
        NetworkOptimizationHelper.resetSettings(mContext);
        Log.d(TAG, "Reset all network tip settings");
    }

    /**
     * Checks run in order: cooldown, then no-more-remind, then assist already on. The first
     * failing check decides the result. If the clock is set back before the stored time, the
     * difference is negative and stays under the cooldown until the clock catches up.
     */
    public boolean shouldShowNetworkTip() {
        // 1. 检查冷却时间
        long lastShownTimestamp = NetworkOptimizationHelper.getLastTipShownTimestamp(mContext);
        if (System.currentTimeMillis() - lastShownTimestamp < COOLDOWN_PERIOD_MS) {
            Log.d(TAG, "[Debug] Not showing tip because it is within the cooldown period.");
            return false;
        }

        // 2. 检查用户是否已选择“不再提醒”
        if (NetworkOptimizationHelper.isNoMoreRemindEnabled()) {
            Log.d(TAG, "[Debug] Not showing tip because 'No More Remind' is enabled.");
            return false;
        }

        // 3. 检查用户是否已开启“蜂窝助攻”
        if (NetworkOptimizationHelper.isCellularAssistEnabled()) {
            Log.d(TAG, "[Debug] Not showing tip because 'Cellular Assist' is already enabled.");
            return false;
        }

        // 4. 所有条件都通过，可以显示
        Log.d(TAG, "[Debug] All conditions passed. It is OK to show the network tip.");
        return true;
    }

    public void showNetworkTip() {
        Log.d(TAG, "[Debug] showNetworkTip() called.");
        if (shouldShowNetworkTip()) {
            // 记录本次展示时间
            NetworkOptimizationHelper.setLastTipShownTimestamp(mContext, System.currentTimeMillis());
            Log.d(TAG, "Showing network tip activity");
            Intent intent = new Intent(mContext, NetworkTipActivity.class);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
        }
    }
}
