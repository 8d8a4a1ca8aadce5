package com.solvilix.biz.web.handler;

import app.activity.lifecycle.ActivityHost;

/**
 * Consumes the render-finished URL and does nothing else. Matching is exact, so a query or
 * trailing slash is not handled.
 */
public class RenderFinishListener extends WebViewListenerAdapter {

    /**
     * @param host 宿主，见 {@link ActivityHost}
     */
    protected RenderFinishListener(ActivityHost host) {
        super(host);
    }

    @Override
    public boolean canHandleUrl(String url) {
        return url.equals("solvilix.native.app://webview/render-finished");
    }

    @Override
    public boolean handleUrl(String url) {
        return canHandleUrl(url);
    }
}
