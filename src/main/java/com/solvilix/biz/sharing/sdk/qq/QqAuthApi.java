package com.solvilix.biz.sharing.sdk.qq;

/**
 * QQ sign-in: startAuth asks the QQ app, the result comes back to the listener.
 */
public interface QqAuthApi {

    void startAuth();

    void setAuthListener(AuthListener listener);

    interface AuthListener {

        void onSuccess(String token);

        void onCancel();

        void onError(int code, String message, String detail);
    }
}
