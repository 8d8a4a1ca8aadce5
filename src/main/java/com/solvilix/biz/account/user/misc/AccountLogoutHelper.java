package com.solvilix.biz.account.user.misc;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.cookiestore.PersistentCookieStore;
import com.solvilix.biz.common.UserSession;

import accountapi.ApiProvider;
import rx.Observable;

/**
 * Logout: the local user is cleared at once; the returned request tells the server, for the caller
 * to send. It still carries the session's cookies, so the server ends that session, and they are
 * dropped once it has run or been dropped (a request that is never sent leaves them to be replaced
 * by the next sign-in).
 */
public final class AccountLogoutHelper {

    private AccountLogoutHelper() {
    }

    public static Observable<JsonElement> logout(Context context) {
        Context appContext = context.getApplicationContext();
        UserSession.clear(appContext);
        return ApiProvider.getInstance(appContext).logout()
                .doOnUnsubscribe(() -> PersistentCookieStore.getIntance(appContext).removeAll());
    }
}
