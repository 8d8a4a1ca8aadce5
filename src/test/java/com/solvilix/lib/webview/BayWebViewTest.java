/*
 * Builds web views in a Robolectric activity and drives them by calling their WebViewClient
 * directly through WebViewTestPages. The first test gives a ProgressBayWebView the goods error
 * page, fails a main-frame load, and follows the retry button through a reload that finishes
 * cleanly. The second checks which errors on a plain BayWebView bring up its own error views.
 */
package com.solvilix.lib.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velrator.goods.webview.GoodsNetworkErrorPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BayWebViewTest {

    private static final String HOME = "https://web.storefront.example/goods-next/home";

    @Test
    public void mainFrameErrorShowsGoodsErrorPageAndRetryReloads() {
        WebViewTestPages.bootUserAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBayWebView webView = new ProgressBayWebView(activity);
        webView.setErrorPageProvider(new GoodsNetworkErrorPage(activity.getWindow()));
        activity.setContentView(webView);
        webView.loadUrl(HOME);

        // the page moves on to a URL whose load fails
        String next = HOME + "/category";
        // Starting the page on next first makes next the URL that fails, so retry must reload
        // next, not HOME.
        WebViewTestPages.client(webView).onPageStarted(WebViewTestPages.raw(webView), next, null);
        WebViewTestPages.mainFrameError(webView, next, -2, "net::ERR_NAME_NOT_RESOLVED");

        View retry = webView.findViewById(com.velrator.goods.R.id.goods_network_retry);
        assertNotNull(retry);
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());

        retry.performClick();

        assertEquals(next, shadowOf(WebViewTestPages.raw(webView)).getLastLoadedUrl());
        TextView label = webView.findViewById(com.velrator.goods.R.id.goods_network_retry_label);
        // The retry label's text changes once retry is clicked, while the reload is under way.
        assertEquals("加载中…", label.getText().toString());
        // the reload starts and finishes without error: the page shows again
        WebViewTestPages.client(webView).onPageStarted(WebViewTestPages.raw(webView), next, null);
        WebViewTestPages.client(webView).onPageFinished(WebViewTestPages.raw(webView), next);
        // A clean finish of the reload hides the error container again.
        assertEquals(View.GONE, ((View) retry.getParent()).getVisibility());
    }

    @Test
    public void subFrameErrorsAndCodeMinus10LeaveThePage() {
        WebViewTestPages.bootUserAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BayWebView webView = new BayWebView(activity);
        WebViewTestPages.client(webView).onReceivedError(WebViewTestPages.raw(webView),
                WebViewTestPages.request(HOME + "/ad.js", false), WebViewTestPages.error(-2, "x"));
        // Neither a sub-frame error nor a main-frame error with code -10 inflates the error
        // layout, so tv_refresh is absent.
        WebViewTestPages.mainFrameError(webView, HOME, -10, "net::ERR_UNKNOWN_URL_SCHEME");
        assertNull(webView.findViewById(R.id.tv_refresh));

        // A main-frame error with code -6 does show it, with the error's description as the
        // message.
        WebViewTestPages.mainFrameError(webView, HOME, -6, "net::ERR_CONNECTION_REFUSED");
        assertEquals("net::ERR_CONNECTION_REFUSED",
                ((TextView) webView.findViewById(R.id.tv_err_msg)).getText().toString());
    }
}
