package com.solvilix.biz.web;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solvilix.biz.web.handler.WebViewListener;

/**
 * The intent that opens a URL in a web page of its own (BayWebViewActivity) with the given
 * listener class handling the page's calls.
 */
public class WebViewIntentBuilder {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_LISTENER_CLASS = "listener_class";
    public static final String EXTRA_APPENDED_UA = "appended_ua";

    private final Context context;
    private String url;
    private Class<? extends WebViewListener> listenerClass;
    private String appendedUserAgent;

    public WebViewIntentBuilder(Context context) {
        this.context = context;
    }

    public WebViewIntentBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public WebViewIntentBuilder setListener(Class<? extends WebViewListener> listenerClass) {
        this.listenerClass = listenerClass;
        return this;
    }

    /**
     * Added after the app's web user agent, separated by a space; later calls add more.
     */
    public WebViewIntentBuilder appendUserAgent(String userAgent) {
        if (!TextUtils.isEmpty(userAgent)) {
            appendedUserAgent = appendedUserAgent == null ? userAgent : appendedUserAgent + " " + userAgent;
        }
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, BayWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (listenerClass != null) {
            intent.putExtra(EXTRA_LISTENER_CLASS, listenerClass.getName());
        }
        if (appendedUserAgent != null) {
            intent.putExtra(EXTRA_APPENDED_UA, appendedUserAgent);
        }
        return intent;
    }
}
