/*
 * Handles the bridge URL that asks for one-step phone binding. handleUrl shows a progress dialog
 * when the activity is Renderable, asks ThirdPartyLoginService to resolve a one-click provider,
 * and routes the callback to the Shanyan provider, the FlyVerify provider or the unavailable path.
 * The unavailable path dismisses the dialog and calls the page's onBindPhoneNo with status 3,
 * which needs the web view stored in onPageCreated. The subscription set is torn down when the
 * host activity is destroyed.
 */
package com.solvilix.biz.web.handler;

import statusbar.StatusBar;
import statusbar.StatusBarV2;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.activity.lifecycle.ActivityHost;

import com.google.gson.Gson;
import com.solvilix.biz.account.user.sdk.third.ThirdPartyLoginService;
import com.solvilix.lib.runtime.ui.Renderable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.webview.api.BridgeWebView;

public class OneStepBindPhoneListener extends WebViewListenerAdapter {

    private final String bindPhoneUrlPrefix = "^solvilix.native.app://one_step_login/bind_phone_no";
    private final Pattern bindPhonePattern;
    private static final Gson gson = new Gson();
    /**
     * Unsubscribed from the onDestroy callback registered in the constructor, so its lifetime
     * follows the host activity rather than the page.
     */
    private final rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    /**
     * Null until onPageCreated runs; notifyBindUnavailable skips the script while it is null.
     */
    private BridgeWebView webView;

    protected OneStepBindPhoneListener(ActivityHost host) {
        super(host);
        bindPhonePattern = Pattern.compile(bindPhoneUrlPrefix);

        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public void onDestroy() {
                subscriptions.unsubscribe();
            }
        });
    }

    private void dismissProgress() {
        Activity activity = host.getActivity();
        if (activity instanceof Renderable) {
            ((Renderable) activity).dismissProgressDialog();
        }
    }

    private void bindFlyVerify() {
        ThirdPartyLoginService.getInstance().getFlyVerifyProvider()
                .applyWithCallback(host.getActivity(), true, new StatusBar.StatusBarListener() {});
    }

    private void bindShanyan() {
        ThirdPartyLoginService.getInstance().getShanyanProvider()
                .applyWithOptions(host.getActivity(), true, false, new StatusBarV2.StatusBarV2Listener() {});
    }

    private void onBindUnsupported() {
        dismissProgress();
        notifyBindUnavailable();
    }

    private void notifyBindUnavailable() {
        if (webView != null) {
            webView.executeScript("window.nativeBridge.onBindPhoneNo(3, \"一键绑定不可用\")");
        }
    }

    @Override
    public boolean canHandleUrl(String url) {
        Matcher m = bindPhonePattern.matcher(url);
        return m.find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle savedInstanceState) {
        super.onPageCreated(webView, savedInstanceState);
        this.webView = webView;
    }

    @Override
    public boolean handleUrl(@Nullable String url) {
        // Repeats the match so that a direct call with an unrelated URL returns false instead of
        // starting a bind.
        if (!canHandleUrl(url)) {
            return false;
        }
        Activity activity = host.getActivity();
        if (activity instanceof Renderable) {
            ((Renderable) activity).showProgressDialog();
        }
        ThirdPartyLoginService.getInstance()
                .fetchProvider(host.getActivity(), new ThirdPartyLoginService.ProviderCallback() {
                    @Override
                    public void onProviderResolved(ThirdPartyLoginService.OneClickProvider provider) {
                        switch (provider) {
                            case SHANYAN:
                                bindShanyan();
                                break;
                            case FLY_VERIFY:
                                bindFlyVerify();
                                break;
                            case NOT_SUPPORTED:
                                onBindUnsupported();
                                break;
                            // Any other provider value does nothing here, and the progress dialog
                            // is left showing.
                            default:
                                break;
                        }
                    }
                });
        // Returns true as soon as the request is started; the outcome is reported only through the
        // provider callback.
        return true;
    }
}
