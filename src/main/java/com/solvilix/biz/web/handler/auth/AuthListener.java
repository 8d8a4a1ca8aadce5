package com.solvilix.biz.web.handler.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;

import app.activity.plugin.ActivityPlugin;
import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.sharing.sdk.qq.QqAuthApi;
import com.solvilix.biz.sharing.sdk.wechat.WechatAuthApi;
import com.solvilix.biz.sharing.sdk.weibo.WeiboAuthApi;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.WebViewListenerAdapter;
import app.result.ActivityResultHandler;
import app.activity.lifecycle.ActivityHost;
import app.activity.lifecycle.ActivityCallbacks;
import logging.Logger;
import service.ServiceLocator;
import share.ShareHandler;
import sharing.ShareProvider;
import app.webview.api.BridgeWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class AuthListener extends WebViewListenerAdapter {
    /**
     * Decoded redirect_url from the last oauth URL, or empty when it had none; read when the bind
     * page returns.
     */
    private String redirectUrl;
    private BridgeWebView webView;
    /**
     * Created lazily by getAuthManager and released in onPageDestroyed; null before first use and
     * after release.
     */
    private ShareHandler authManager;
    /**
     * Callback for the login in progress: set by startOauth, then invoked and cleared by the
     * wechat and qq success listeners, so each token is delivered at most once. A newer startOauth
     * replaces it if an earlier login has not completed.
     */
    private volatile TokenCallback pendingCallback;

    private final Activity activity;

    /**
     * Used for mode=token: the token only clears the pending slot and nothing more is done with
     * it.
     */
    private final TokenCallback noopCallback = new TokenCallback() {
        @Override
        public void onWechatToken(final String token) {
        }

        @Override
        public void onQqToken(final String token) {
        }
    };

    private final TokenCallback userInfoCallback = new TokenCallback() {
        // Does nothing until the page has been created. Backslashes are escaped first so the ones
        // added by later replacements are not doubled; e.g. a"b becomes a\"b and runs
        // window.updateOAuthUserInfo("a\"b"). A null value is sent as the text null through
        // String.valueOf.
        private void sendUserInfo(final String userInfo) {
            if (AuthListener.this.webView != null) {
                // escape the value so it stays inside the JS string literal
                String escaped = String.valueOf(userInfo)
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                AuthListener.this.webView.executeScript(String.format("window.updateOAuthUserInfo(\"%s\")", escaped));
            }
        }

        @Override
        public void onWechatToken(final String token) {
            sendUserInfo(token);
        }

        @Override
        public void onQqToken(final String token) {
            sendUserInfo(token);
        }
    };

    /**
     * Used for bind mode: opens the bind page for the token in a new web view activity. Request
     * code 2301 is the one onActivityResult checks to reload redirectUrl when that activity
     * finishes.
     */
    private final TokenCallback bindCallback = new TokenCallback() {
        @Override
        public void onWechatToken(final String token) {
            String url = BayThirdPartyBindWebListener.buildWechatBindUrl(activity, token);
            Intent intent = new WebViewIntentBuilder(activity)
                    .setUrl(url)
                    .setListener(BayThirdPartyBindWebListener.class)
                    .build();
            activity.startActivityForResult(intent, 2301);
        }

        @Override
        public void onQqToken(final String token) {
            String url = BayThirdPartyBindWebListener.buildQqBindUrl(activity, token);
            Intent intent = new WebViewIntentBuilder(activity)
                    .setUrl(url)
                    .setListener(BayThirdPartyBindWebListener.class)
                    .build();
            activity.startActivityForResult(intent, 2301);
        }
    };

    protected AuthListener(ActivityHost host) {
        super(host);
        this.activity = host.getActivity();

        // Only onActivityResult has logic of its own; every other callback delegates to the
        // ActivityCallbacks helpers.
        host.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
                // Every result is passed to the handler, when one exists, whatever the request
                // code and before the bind check.
                if (authManager != null) authManager.onActivityResult(requestCode, resultCode, data);

                // reload the page after returning from the bind page
                if (requestCode == 2301 && AuthListener.this.webView != null) {
                    // An empty redirectUrl, as set when the oauth URL carried no redirect_url,
                    // skips the reload.
                    if (!TextUtils.isEmpty(AuthListener.this.redirectUrl)) {
                        AuthListener.this.webView.loadUrl(AuthListener.this.redirectUrl);
                    }
                }
            }

            @Override
            public void onPostCreate(Bundle bundle) {
                ActivityCallbacks.onPostCreate(this, bundle);
            }

            @Override
            public void onSaveInstanceState(Bundle bundle) {
                ActivityCallbacks.onSaveInstanceState(this, bundle);
            }

            @Override
            public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                return ActivityCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
            }

            @Override
            public void onCreate(Intent intent, Bundle bundle) {
                ActivityCallbacks.onCreate(this, intent, bundle);
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return ActivityCallbacks.onOptionsItemSelected(this, item);
            }

            @Override
            public boolean onCreateOptionsMenu(Menu menu) {
                return ActivityCallbacks.onCreateOptionsMenu(this, menu);
            }

            @Override
            public boolean onBackPressed() {
                return ActivityCallbacks.onBackPressed(this);
            }

            @Override
            public void onDestroy() {
                ActivityCallbacks.onDestroy(this);
            }

            @Override
            public void onNewIntent(Intent intent) {
                ActivityCallbacks.onNewIntent(this, intent);
            }

            @Override
            public void onPause() {
                ActivityCallbacks.onPause(this);
            }

            @Override
            public void onResume() {
                ActivityCallbacks.onResume(this);
            }

            @Override
            public void onStart() {
                ActivityCallbacks.onStart(this);
            }

            @Override
            public void onStop() {
                ActivityCallbacks.onStop(this);
            }
        });
    }

    @Override
    public boolean canHandleUrl(String url) {
        // find() with the ^ anchor makes this a prefix test, so trailing text after the matched
        // part is allowed.
        return oauthPattern.matcher(url).find() || userInfoPattern.matcher(url).find();
    }

    @Override
    public void onPageCreated(BridgeWebView webView, @Nullable Bundle state) {
        // Kept for the user_info script call and for the reload after binding.
        this.webView = webView;
    }

    @Override
    public void onPageDestroyed() {
        // Releasing and nulling means a later login fetches a new handler and registers its
        // listeners again.
        if (authManager != null) {
            getAuthManager().release();
            authManager = null;
        }
    }

    @Override
    public boolean handleUrl(String url) {
        Matcher matcher = oauthPattern.matcher(url);
        if (matcher.find()) {
            String from = matcher.group(1);
            String redirect_url = "";
            if (matcher.groupCount() >= 3 && matcher.group(3) != null) {
                try {
                    redirect_url = URLDecoder.decode(matcher.group(3), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error("AuthListener", e);
                    // The URL is still reported as handled, but no login starts and redirectUrl
                    // keeps its old value.
                    return true;
                }
            }
            // Overwritten on every oauth URL, so one without redirect_url clears the previous
            // value.
            this.redirectUrl = redirect_url;
            Uri _uri = Uri.parse(url);
            // Any mode other than token, including none, selects the bind flow.
            String mode = _uri.getQueryParameter("mode");

            dispatchOauth(from, mode);
            return true;
        }

        matcher = userInfoPattern.matcher(url);
        if (matcher.find()) {
            // e.g. user_info?channel=qq&x=1 gives {channel:[qq], x:[1]} and from = qq; values are
            // not URL-decoded.
            Map<String, List<String>> params = parseQuery(matcher.group(1));
            String from = firstParamValue(params, "channel");
            startOauth(from, userInfoCallback);
            return true;
        }

        return false;
    }

    private void dispatchOauth(String type, String mode) {
        if ("token".equals(mode)) {
            startOauth(type, noopCallback);
        } else {
            startOauth(type, bindCallback);
        }
    }

    private void showLoading() {
        Activity ac = activity;
        if (ac instanceof BizActivity) {
            ((BizActivity) ac).showProgressDialog();
        }
    }

    private void startOauth(String from, TokenCallback callback) {
        // Stored before the SDK is launched so the success listener finds it; a channel not listed
        // below stores the callback but starts nothing.
        pendingCallback = callback;
        if (TextUtils.equals(from, "wechat")) {
            startWechatAuth();
        } else if (TextUtils.equals(from, "qq")) {
            startQqAuth();
        } else if (TextUtils.equals(from, "weibo")) {
            startWeiboAuth();
        } else if (TextUtils.equals(from, "apple")) {
            startAppleAuth();
        } else if (TextUtils.equals(from, "google")) {
            startGoogleAuth();
        }
    }

    private void startWechatAuth() {
        // getAuthManager creates the handler and its listeners on first use, so the listener is in
        // place before login.
        getAuthManager().getWechatHandler().login();
    }

    private void registerWechatListener() {
        // Only onSuccess delivers a token; failure and cancel show a toast and leave
        // pendingCallback set until the next success.
        authManager.getWechatHandler().setListener(new WechatAuthApi.AuthListener() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                Toast.makeText(activity, "授权失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(String token) {
                if (pendingCallback != null) {
                    pendingCallback.onWechatToken(token);
                    pendingCallback = null;
                }
            }
        });
    }

    private void startWeiboAuth() {
        getAuthManager().getWeiboHandler().startAuth();
    }

    private void registerWeiboListener() {
        authManager.getWeiboHandler().setAuthListener(new WeiboAuthApi.AuthListener() {
        });
    }

    private void startAppleAuth() {
        getAuthManager().getSystemHandler().start();
    }

    private void registerAppleListener() {
        authManager.getSystemHandler().bindListener(new ActivityPlugin.PluginListener() {
        });
    }

    private void startGoogleAuth() {
        // The progress dialog is shown only for this channel and only when the activity is a
        // BizActivity.
        showLoading();
        getAuthManager().getLinkHandler().start();
    }

    private void registerGoogleListener() {
        authManager.getLinkHandler().setResultListener(new ActivityResultHandler.ResultListener() {
        });
    }

    /**
     * The register methods read authManager directly, so they must run only here, after it is
     * assigned; listeners are attached once per handler instance.
     */
    private ShareHandler getAuthManager() {
        if (authManager == null) {
            authManager = ServiceLocator.getInstance().get(ShareProvider.class).getPopupShare(activity);
            registerQqListener();
            registerWeiboListener();
            registerWechatListener();
            registerGoogleListener();
            registerAppleListener();
        }
        return authManager;
    }

    private void startQqAuth() {
        // Any exception while launching is logged and shown as a toast instead of reaching
        // handleUrl.
        try {
            getAuthManager().getQqHandler().startAuth();
        } catch (Exception e) {
            Logger.error("AuthListener", e);
            Toast.makeText(activity, "唤起QQ授权失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerQqListener() {
        // Success feeds the token to the pending callback once and clears it; cancel and error
        // show a toast, the error one including its code and both messages.
        authManager.getQqHandler().setAuthListener(new QqAuthApi.AuthListener() {
            @Override
            public void onSuccess(String token) {
                if (pendingCallback != null) {
                    pendingCallback.onQqToken(token);
                    pendingCallback = null;
                }
            }

            @Override
            public void onCancel() {
                Toast.makeText(activity, "授权取消", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int i, String s, String s1) {
                Toast.makeText(activity, "授权失败: " + i + "/" + s + "/" + s1, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private interface TokenCallback {
        void onWechatToken(String token);

        void onQqToken(String token);
    }

    /**
     * Returns the first value for key, or null when the key is absent or has no values.
     */
    private String firstParamValue(Map<String, List<String>> params, String key) {
        List<String> value = params.get(key);
        if (value != null && !value.isEmpty()) {
            return value.get(0);
        }
        return null;
    }

    /**
     * Splits on & and then on the first =, so a=b=c maps a to b=c. Pieces that do not split into
     * two parts, such as one with no =, are skipped; repeated keys collect their values in order.
     * Null or blank input gives an empty map.
     */
    private static Map<String, List<String>> parseQuery(String query) {
        Map<String, List<String>> params = new HashMap<>();
        String realQuery = StringUtils.trimToEmpty(query);
        if (StringUtils.isBlank(realQuery)) {
            return params;
        }

        String[] strings = StringUtils.split(realQuery, "&");
        for (String p : strings) {
            String[] kv = StringUtils.split(p, "=", 2);
            if (kv != null && kv.length == 2) {
                List<String> values = params.get(kv[0]);
                if (values == null) {
                    values = new ArrayList<>();
                }
                values.add(kv[1]);
                params.put(kv[0], values);
            }
        }

        return params;
    }

    /**
     * Group 1 is the channel; group 3, when present, is the raw redirect_url value. The slash
     * after the channel is required.
     */
    private static final Pattern oauthPattern = Pattern.compile(
            "^learningapp.native.app://oauth/(wechat|weibo|qq|apple|google)/(\\?redirect_url=(.+))?");

    /**
     * Group 1 is the whole query after the question mark.
     */
    private static final Pattern userInfoPattern =
            Pattern.compile("^learningapp.native.app://oauth/user_info\\?(.+)");
}
