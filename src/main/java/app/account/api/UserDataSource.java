package app.account.api;

import android.content.Intent;

/**
 * The third-party sign-ins (WeChat, Weibo, QQ) the login screen starts; each answers through its
 * callback.
 */
public interface UserDataSource {

    interface WechatLoginCallback {

        void onNotInstalled();

        void onFailure();

        void onCancel();

        /** The WeChat authorization code. */
        void onSuccess(String accessToken);
    }

    interface WeiboLoginCallback {

        void onNotInstalled();
    }

    interface QqLoginCallback {

        void onNotInstalled();

        void onSuccess(String accessToken);

        void onCancel();

        void onFailure(int errorCode, String subErrorCode, String message);
    }

    void prepareWechat();

    void prepareWeibo();

    void prepareQq();

    void loginWechat(WechatLoginCallback callback);

    void loginWeibo(WeiboLoginCallback callback);

    void loginQq(QqLoginCallback callback);

    /** Drops the pending callbacks. */
    void reset();

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
