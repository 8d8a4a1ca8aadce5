package com.solvilix.biz.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.solvilix.biz.web.container.BayWebViewContainer;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;

import app.activity.lifecycle.ActivityHost;
import webpage.WebPageContext;

/**
 * One web page as the app joins it: an activity, its WebPageContext, a ProgressBayWebView and a
 * BayWebViewContainer with the listener under test, joined the way GoodsHomeActivity joins them.
 */
final class TestPage {

    final Activity activity;
    final WebPageContext page;
    final ProgressBayWebView webView;
    final BayWebViewContainer container;

    TestPage(Intent intent, Class<? extends WebViewListener> listener) {
        this(Activity.class, intent, listener);
    }

    TestPage(Class<? extends Activity> activityClass, Intent intent,
            Class<? extends WebViewListener> listener) {
        WebViewTestPages.bootUserAgent();
        activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        page = new WebPageContext(activity);
        webView = new ProgressBayWebView(activity);
        activity.setContentView(webView);
        container = new BayWebViewContainer.Builder(page, create(listener, page), webView).build();
        container.dispatchCreate(activity.getIntent(), null);
    }

    TestPage(Class<? extends WebViewListener> listener) {
        this(new Intent(), listener);
    }

    /** As DefaultWebViewListener builds its handlers: the (ActivityHost) constructor. */
    static WebViewListener create(Class<? extends WebViewListener> clazz, ActivityHost page) {
        try {
            Constructor<? extends WebViewListener> c = clazz.getDeclaredConstructor(ActivityHost.class);
            c.setAccessible(true);
            return c.newInstance(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The page opens url; true when native code took it. */
    boolean open(String url) {
        return WebViewTestPages.open(webView, url);
    }

    String lastScript() {
        return WebViewTestPages.lastScript(webView);
    }
}
