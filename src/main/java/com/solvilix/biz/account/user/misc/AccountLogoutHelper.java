package com.solvilix.biz.account.user.misc;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.base.http.cookiestore.SBCookie;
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
        PersistentCookieStore store = PersistentCookieStore.getIntance(appContext);
        // the request runs when the caller subscribes, after the cookies below are gone, so it
        // takes the session's cookies with it
        StringBuilder cookies = new StringBuilder();
        String csrfToken = null;
        for (SBCookie cookie : store.getCookies()) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.name()).append('=').append(cookie.value());
            csrfToken = cookie.name().equals("csrftoken") ? cookie.value() : csrfToken;
        }
        Observable<JsonElement> request = ApiProvider.getInstance(appContext).logout(cookies.toString(), csrfToken);
        UserSession.clear(appContext);
        store.removeAll();
        return request;
    }
}
