package com.velrator.goods.webview;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.biz.web.container.BayWebViewContainer;
import com.solvilix.biz.web.handler.WebViewListener;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.robolectric.Robolectric;

import app.activity.lifecycle.ActivityHost;
import webpage.WebPageContext;

/**
 * The goods home page as GoodsHomeActivity joins it (WebPageContext, ProgressBayWebView,
 * BayWebViewContainer), with one goods handler made as DefaultWebViewListener makes its handlers:
 * through the (ActivityHost) constructor.
 */
final class GoodsPage {

    final Activity activity;
    final WebPageContext page;
    final ProgressBayWebView webView;
    final BayWebViewContainer container;

    GoodsPage(Class<? extends WebViewListener> listener) {
        WebViewTestPages.bootUserAgent();
        activity = Robolectric.buildActivity(Activity.class, new Intent()).setup().get();
        page = new WebPageContext(activity);
        webView = new ProgressBayWebView(activity);
        activity.setContentView(webView);
        WebViewListener handler;
        try {
            handler = listener.getDeclaredConstructor(ActivityHost.class).newInstance(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        container = new BayWebViewContainer.Builder(page, handler, webView).build();
        container.dispatchCreate(activity.getIntent(), null);
    }

    /** The page opens url; true when native code took it. */
    boolean open(String url) {
        return WebViewTestPages.open(webView, url);
    }

    String lastScript() {
        return WebViewTestPages.lastScript(webView);
    }
}
