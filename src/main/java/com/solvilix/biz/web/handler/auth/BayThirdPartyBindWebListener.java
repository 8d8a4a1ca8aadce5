/*
 * Drives the bind page that AuthListener opens: builds its URL from the channel, app name and
 * OAuth token, then watches navigation for a path of /quit. On the first such URL it copies the
 * web view's cookies for learning-app.example into the app and finishes the activity, which hands
 * control back to the starting activity's onActivityResult. The page runs with JavaScript on and
 * caching off.
 */
package com.solvilix.biz.web.handler.auth;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import account.AccountNavigator;
import com.solvilix.base.http.cookiestore.CookieSyncManager;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import app.activity.lifecycle.ActivityHost;
import service.ServiceLocator;
import app.webview.api.BridgeWebView;

public class BayThirdPartyBindWebListener extends DefaultWebViewListener {

    private BridgeWebView webView3;

    /**
     * Never reset, so only the first /quit seen by either onUrlChanged or handleUrl acts.
     */
    private boolean quitHandled = false;

    private ActivityHost host;

    protected BayThirdPartyBindWebListener(ActivityHost host) {
        super(host);
        this.host = host;
    }

    /**
     * Fills {type}, {name} and {token}; the app name and token are inserted as given, without URL
     * encoding.
     */
    public static String buildQqBindUrl(Context context, String auth) {
        String appName = ServiceLocator.getInstance().get(AccountNavigator.class).getLoginConfig().getQqAppName();

        return "https://web.learning-app.example/bayaccount/settings/social-bind?delay=2000&next=learningapp.native.app%3A%2F%2Fwebview%2Fquit&app_name={name}&oauth_code={token}&type={type}".
                replace("{type}", "qq").
                replace("{name}", appName).
                replace("{token}", auth);
    }

    public static String buildWechatBindUrl(Context context, String auth) {
        String appName = ServiceLocator.getInstance().get(AccountNavigator.class).getLoginConfig().getWechatAppName();
        return "https://web.learning-app.example/bayaccount/settings/social-bind?delay=2000&next=learningapp.native.app%3A%2F%2Fwebview%2Fquit&app_name={name}&oauth_code={token}&type={type}".
                replace("{type}", "wechat").
                replace("{name}", appName).
                replace("{token}", auth);
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle state) {
        super.onPageCreated(webView, state);
        // Kept so the cookie sync on quit reads this web view.
        this.webView3 = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        // Caching is turned off so each visit fetches the bind page afresh.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
    }

    /**
     * 在onUrlChanged和handleUrl中分别处理quit，
     * 为了避免重复处理用户quit，如果handleUrl中已经处理了quit，则onUrlChanged中不再处理
     */
    @Override
    public void onUrlChanged(String url) {
        super.onUrlChanged(url);
        String path = Uri.parse(url).getPath();
        if ("/quit".equals(path) && !quitHandled) {
            quitHandled = true;
            // Cookies are synced before finish so the app's cookie store has them when control
            // returns.
            CookieSyncManager.syncCookieToApp(host.getActivity(), webView3, "learning-app.example");
            host.getActivity().finish();
        }
    }

    @Override
    public boolean handleUrl(String url) {
        String path = Uri.parse(url).getPath();
        if ("/quit".equals(path) && !quitHandled) {
            quitHandled = true;
            CookieSyncManager.syncCookieToApp(host.getActivity(), webView3, "learning-app.example");
            host.getActivity().finish();
            return true;
        }
        return super.handleUrl(url);
    }
}
