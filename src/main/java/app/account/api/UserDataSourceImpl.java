/*
 * Routes WeChat, Weibo and QQ sign-ins for one activity to the callbacks the login screen
 * registered. loginX only stores a callback. prepareX checks that the platform app is installed
 * and, for WeChat and QQ, starts authorization. For those two, a prepareX with no stored callback
 * does nothing. SDK results read the callback fields when they arrive, so after reset they are
 * dropped. QQ results come through handleActivityResult, which the activity must call from its
 * onActivityResult.
 */
package app.account.api;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.solvilix.biz.account.user.sdk.login.LoginConfig;
import com.solvilix.biz.sharing.plugin.wechat.WechatAuthImpl;
import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import account.AccountNavigator;
import service.ServiceLocator;

/**
 * The sign-ins through the WeChat, Weibo and QQ SDKs, for one activity. loginX registers the
 * callback; prepareX starts the app's authorization.
 */
public class UserDataSourceImpl implements UserDataSource {

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private final Activity activity;
    private final LoginConfig loginConfig;
    private WechatAuthImpl wechatAuth;
    private Tencent tencent;
    private WechatLoginCallback wechatCallback;
    private WeiboLoginCallback weiboCallback;
    private QqLoginCallback qqCallback;

    /**
     * One listener serves both the login call and onActivityResultData, so QQ results are handled
     * the same way whichever path delivers them.
     */
    private final IUiListener qqListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            // The callback is read once into a local, so the checked value is the one that gets
            // called.
            QqLoginCallback callback = qqCallback;
            if (callback == null) {
                return;
            }
            // A response that is not a JSONObject, or has no access_token (optString then returns
            // an empty string), is reported as a failure with code -1.
            String token = response instanceof JSONObject ? ((JSONObject) response).optString("access_token") : null;
            if (token == null || token.isEmpty()) {
                callback.onFailure(-1, null, "no access_token");
            } else {
                callback.onSuccess(token);
            }
        }

        @Override
        public void onError(UiError error) {
            if (qqCallback != null) {
                qqCallback.onFailure(error.errorCode, error.errorDetail, error.errorMessage);
            }
        }

        @Override
        public void onCancel() {
            if (qqCallback != null) {
                qqCallback.onCancel();
            }
        }
    };

    public UserDataSourceImpl(Activity activity) {
        this.activity = activity;
        // Needs AccountNavigator registered in ServiceLocator before construction. The login
        // config supplies the WeChat app id later.
        this.loginConfig = ServiceLocator.getInstance().getService(AccountNavigator.class).getLoginConfig();
    }

    @Override
    public void loginWechat(WechatLoginCallback callback) {
        wechatCallback = callback;
    }

    @Override
    public void loginWeibo(WeiboLoginCallback callback) {
        weiboCallback = callback;
    }

    @Override
    public void loginQq(QqLoginCallback callback) {
        qqCallback = callback;
    }

    @Override
    public void prepareWechat() {
        WechatLoginCallback callback = wechatCallback;
        if (callback == null) {
            return;
        }
        // Created on the first prepare and reused afterwards; it is given the application context,
        // so it does not hold the activity.
        if (wechatAuth == null) {
            wechatAuth = new WechatAuthImpl(activity.getApplicationContext(), loginConfig.getAppId());
        }
        if (!wechatAuth.isInstalled()) {
            callback.onNotInstalled();
            return;
        }
        // A fresh listener is set on every prepare. It reads wechatCallback at delivery, so the
        // most recently registered callback receives the result.
        wechatAuth.setListener(new WechatAuthApi.AuthListener() {
            @Override
            public void onSuccess(String code) {
                if (wechatCallback != null) {
                    wechatCallback.onSuccess(code);
                }
            }

            @Override
            public void onCancel() {
                if (wechatCallback != null) {
                    wechatCallback.onCancel();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (wechatCallback != null) {
                    // The WeChat error code and message are dropped, because
                    // WechatLoginCallback.onFailure takes no arguments.
                    wechatCallback.onFailure();
                }
            }
        });
        wechatAuth.login();
    }

    @Override
    public void prepareWeibo() {
        IWBAPI weibo = WBAPIFactory.createWBAPI(activity);
        // The Weibo callback knows only "not installed": an installed app is left to the SDK.
        if (!weibo.isWBAppInstalled() && weiboCallback != null) {
            weiboCallback.onNotInstalled();
        }
    }

    @Override
    public void prepareQq() {
        if (qqCallback == null) {
            return;
        }
        if (tencent == null) {
            tencent = Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext());
        }
        if (!tencent.isQQInstalled(activity)) {
            qqCallback.onNotInstalled();
            return;
        }
        tencent.login(activity, "all", qqListener);
    }

    @Override
    public void reset() {
        wechatCallback = null;
        weiboCallback = null;
        qqCallback = null;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands every result to the Tencent SDK, which forwards QQ login results to qqListener.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
    }
}
