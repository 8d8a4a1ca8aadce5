/*
 * Implements AccountNavigator by delegating each call: API requests to ApiProvider, logout to
 * AccountLogoutHelper, screens to WebViewIntentBuilder or SingleLoginActivity, the agreement link
 * to AgreementUrlHolder, and conversion to UserConverter. refresh chains getUserDetail, toUser and
 * UserSession so the stored user follows the server. Only loginConfig is held as state, fixed at
 * construction.
 */
package com.solvilix.biz.account.user;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.solvilix.biz.account.user.misc.AccountLogoutHelper;
import com.solvilix.biz.account.user.sdk.login.LoginConfig;
import com.solvilix.biz.account.user.sdk.v3bay.UserDetail;
import com.solvilix.biz.account.user.single.SingleLoginActivity;
import com.solvilix.biz.common.UserSession;
import com.solvilix.biz.model.User;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;

import logging.Logger;
import rx.Observable;
import rx.schedulers.Schedulers;

import accountapi.ApiProvider;
import accountapi.UserConverter;

import account.AccountNavigator;

import app.web.config.AgreementUrlHolder;

/**
 * @see AccountNavigator
 */
class UserAccountModule implements AccountNavigator {
    /**
     * Returned unchanged by getLoginConfig; this class never replaces it.
     */
    private final LoginConfig loginConfig;

    public UserAccountModule(LoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }

    @Override
    public Observable<UserDetail> getUserDetail(Context context) {
        return ApiProvider.getInstance(context).getUserDetail();
    }

    @Override
    public LoginConfig getLoginConfig() {
        return loginConfig;
    }

    @Override
    public Intent getProfileSettingsIntent(Context context) {
        // Opens the profile-settings page with DefaultWebViewListener, the same listener class
        // ReviewProgressWebHandler uses for its page.
        return new WebViewIntentBuilder(context)
                .setUrl("https://web.solvilix.com/bayaccount/settings/profiles")
                .setListener(DefaultWebViewListener.class)
                .build();
    }

    @Override
    public Observable<JsonElement> logout(Context context) {
        return AccountLogoutHelper.logout(context);
    }

    @Override
    public Observable<JsonElement> requestSmsCode(Context context, String userName, int codeType) {
        return ApiProvider.getInstance(context).requestSmsCode(context, userName, codeType);
    }


    @Override
    public String getAgreementUrl(Context context) {
        // The context is ignored; the URL comes from a static call on AgreementUrlHolder.
        return AgreementUrlHolder.getAgreementUrl();
    }

    @Override
    public Intent getSingleLoginIntent(Context context) {
        return SingleLoginActivity.createIntent(context);
    }


    @Override
    public Observable<JsonElement> bindPhone(Context context, String code) {
        return ApiProvider.getInstance(context).bindPhone(context, code);
    }


    @Override
    public Observable<JsonElement> getUserInfo(Context context) {
        // Unlike getUserDetail, this yields raw JSON with no typed model.
        return ApiProvider.getInstance(context).getUserInfo();
    }

    @Override
    public User toUser(UserDetail detail) {
        return UserConverter.convert(detail);
    }

    @Override
    public void refresh(Context context) {
        // Stores the server's current view of the signed-in user; a failure keeps the stored user.
        // With nobody signed in (a logout) there is nothing to refresh, and an answer that comes
        // after a logout or another sign-in is dropped.
        Context appContext = context.getApplicationContext();
        String userId = UserSession.getUserId(appContext);
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // subscribeOn moves the subscription to the io scheduler, so refresh returns at once
        // without waiting for the response.
        getUserDetail(appContext)
                .subscribeOn(Schedulers.io())
                .subscribe(detail -> {
                    // Checked and saved under UserSession's lock, so a logout cannot come between.
                    synchronized (UserSession.class) {
                        // For example, if "A" was read before the request and "B" has signed in by
                        // the time the detail arrives, this comparison fails and nothing is saved.
                        if (TextUtils.equals(userId, UserSession.getUserId(appContext))) {
                            UserSession.saveUser(appContext, toUser(detail));
                        }
                    }
                }, e -> Logger.error("UserAccountModule", e));
    }
}
