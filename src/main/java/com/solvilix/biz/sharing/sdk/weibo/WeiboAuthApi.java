package com.solvilix.biz.sharing.sdk.weibo;

/**
 * Weibo sign-in: startAuth asks the Weibo app.
 */
public interface WeiboAuthApi {

    void startAuth();

    void setAuthListener(AuthListener listener);

    /**
     * The page's Weibo sign-in takes no result back.
     */
    interface AuthListener {
    }
}
