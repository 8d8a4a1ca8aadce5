package com.solvilix.biz.sharing.sdk.wechat;

/**
 * WeChat sign-in (SendAuth). The result comes back later to the listener: the auth code on
 * success.
 */
public interface WechatAuthApi {

    boolean isInstalled();

    void login();

    void setListener(AuthListener listener);

    void release();

    interface AuthListener {

        void onSuccess(String code);

        void onCancel();

        void onFailure(int errorCode, String message);
    }
}
