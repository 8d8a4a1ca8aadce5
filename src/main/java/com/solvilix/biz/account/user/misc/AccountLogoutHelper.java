package com.solvilix.biz.account.user.misc;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.biz.common.UserSession;

import accountapi.ApiProvider;
import rx.Observable;

/**
 * Logout: the local session (user and cookies) is cleared at once; the returned request tells
 * the server, for the caller to send.
 */
public final class AccountLogoutHelper {

    private AccountLogoutHelper() {
    }

    public static Observable<JsonElement> logout(Context context) {
        Context appContext = context.getApplicationContext();
        Observable<JsonElement> request = ApiProvider.getInstance(appContext).logout();
        UserSession.clear(appContext);
        PersistentCookieStore.getIntance(appContext).removeAll();
        return request;
    }
}
