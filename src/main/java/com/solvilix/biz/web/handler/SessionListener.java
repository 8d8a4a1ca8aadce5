/*
 * Logs the user out when the page opens the account/logout bridge URL. handleUrl logs the current
 * page URLs; logout then shows a progress dialog and runs AccountNavigator's logout from
 * ServiceLocator on the io scheduler. Results are observed on the main thread, and the request
 * stops when the activity reaches DESTROY. Success sends the app-wide logout command; failure
 * shows the error message unless the activity's common handler takes it.
 */
package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBRespHandler;
import com.solvilix.base.http.exception.RespException;
import com.solvilix.biz.common.BizActivity;
import com.trello.rxlifecycle.ActivityEvent;

import app.runtime.AppRuntime;
import app.activity.lifecycle.ActivityHost;
import app.scheduler.MainSchedulers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;

import app.webview.api.BridgeWebView;

import logging.Logger;

import account.AccountNavigator;

import service.ServiceLocator;

public class SessionListener extends WebViewListenerAdapter {

    private final Pattern logoutPattern = Pattern.compile("^solvilix.native.app://account/logout");
    /**
     * Unsubscribed in onPageDestroyed; the logout request is tied to the activity through
     * bindUntilEvent instead of this list.
     */
    private SubscriptionList subscriptions;
    private BridgeWebView webView;

    /**
     * Captured once in the constructor. logout casts it to BizActivity, so the host activity must
     * be one or the cast throws.
     */
    private Activity activity;

    /**
     * @param host 宿主，见 {@link ActivityHost}
     */
    protected SessionListener(ActivityHost host) {
        super(host);
        activity = host.getActivity();
        subscriptions = new SubscriptionList();
    }

    private void logout() {
        BizActivity bizActivity = (BizActivity) activity;
        bizActivity.showProgressDialog();
        ServiceLocator.getInstance().getService(AccountNavigator.class).logout(bizActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(MainSchedulers.get())
                .compose(bizActivity.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new SBRespHandler<JsonElement>() {
                    @Override
                    public void onSuccess(JsonElement data) {
                        bizActivity.dismissProgressDialog();
                        AppRuntime.sendLogoutCommand(bizActivity);
                    }

                    @Override
                    public void onFailure(RespException error) {
                        bizActivity.dismissProgressDialog();
                        // A false return from handleCommonException falls back to a toast with the
                        // raw error message.
                        if (!bizActivity.handleCommonException(error)) {
                            bizActivity.showToast(error.getMessage());
                        }
                    }
                });

    }

    @Override
    public boolean canHandleUrl(String url) {
        Matcher m = logoutPattern.matcher(url);
        if (m.find()) {
            return true;
        }
        return false;
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public void onPageDestroyed() {
        subscriptions.unsubscribe();
        webView = null;
    }

    @Override
    public boolean handleUrl(String url) {
        // Prefix match, so a logout URL that carries a query is also consumed.
        if (logoutPattern.matcher(url).find()) {
            if (webView != null) {
                // Logging is skipped before onPageCreated or after destroy, but logout still runs.
                Logger.info("SessionListener", "logout from webview, url: " + webView.getUrl() + ", originUrl: " + webView
                                .getOriginalUrl());
            }
            logout();
            return true;
        }
        return false;
    }
}
