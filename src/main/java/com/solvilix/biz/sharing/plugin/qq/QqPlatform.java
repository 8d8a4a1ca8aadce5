/*
 * Wraps a Tencent instance made for one app id and activity. startAuth starts the QQ login, and
 * uiListener passes the SDK's callback on to the AuthListener set by setAuthListener. A non-empty
 * access_token goes to onSuccess, while errors and cancels go to the matching methods. Set the
 * listener before startAuth, because results that arrive while it is null are dropped.
 */
package com.solvilix.biz.sharing.plugin.qq;

import android.app.Activity;

import com.solvilix.biz.sharing.sdk.qq.QqAuthApi;
import com.solvilix.biz.sharing.sdk.qq.QqShareApi;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ sign-in and share for one activity through the QQ SDK (Tencent).
 */
public class QqPlatform implements QqAuthApi, QqShareApi {

    private final Activity activity;
    private final Tencent tencent;
    private AuthListener listener;

    private final IUiListener uiListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            if (listener == null) return;
            // optString gives "" when the key is missing, and a non-JSONObject response gives
            // null. Both are reported as error code -1.
            String token = response instanceof JSONObject ? ((JSONObject) response).optString("access_token") : null;
            if (token == null || token.isEmpty()) {
                listener.onError(-1, "no access_token", null);
            } else {
                listener.onSuccess(token);
            }
        }

        @Override
        public void onError(UiError error) {
            if (listener != null) listener.onError(error.errorCode, error.errorMessage, error.errorDetail);
        }

        @Override
        public void onCancel() {
            if (listener != null) listener.onCancel();
        }
    };

    public QqPlatform(Activity activity, String appId) {
        this.activity = activity;
        this.tencent = Tencent.createInstance(appId, activity.getApplicationContext());
    }

    @Override
    public void startAuth() {
        tencent.login(activity, "all", uiListener);
    }

    @Override
    public void setAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isInstalled() {
        return tencent.isQQInstalled(activity);
    }
}
