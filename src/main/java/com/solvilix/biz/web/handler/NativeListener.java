/*
 * Hands links to LinkDispatcher: canHandleUrl asks handleLink whether it takes the URL, and
 * handleUrl opens it through openLinkWithFlag with the flag set to true.
 */
package com.solvilix.biz.web.handler;

import app.activity.lifecycle.ActivityHost;

import com.solvilix.biz.common.BizActivity;
import com.solvilix.biz.common.utils.LinkDispatcher;

/**
 * link 跳转
 */
public class NativeListener extends WebViewListenerAdapter {

    private BizActivity activity;

    protected NativeListener(ActivityHost host) {
        super(host);
        // The host activity must be a BizActivity, otherwise the cast throws ClassCastException
        // during construction.
        activity = (BizActivity) host.getActivity();
    }

    @Override
    public boolean canHandleUrl(String url) {
        return LinkDispatcher.handleLink(activity, url);
    }

    @Override
    public boolean handleUrl(String url) {
        return LinkDispatcher.openLinkWithFlag(activity, url, true);
    }
}
