package com.solvilix.biz.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.web.handler.QuitListener;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BayWebViewActivityTest {

    @Test
    public void opensTheBuiltIntentsUrlWithItsListenerAndUserAgent() {
        WebViewTestPages.bootUserAgent();
        String url = "https://web.storefront.example/goods-next/help";
        Intent intent = new WebViewIntentBuilder(ApplicationProvider.getApplicationContext())
                .setUrl(url)
                .setListener(QuitListener.class)
                .appendUserAgent("GoodsHelp/2")
                .build();
        Activity activity = Robolectric.buildActivity(BayWebViewActivity.class, intent).setup().get();
        ProgressBayWebView webView = (ProgressBayWebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(url, shadowOf(WebViewTestPages.raw(webView)).getLastLoadedUrl());
        assertTrue(WebViewTestPages.raw(webView).getSettings().getUserAgentString().endsWith(" GoodsHelp/2"));
        assertTrue(WebViewTestPages.open(webView, "solvilix.native.app://webview/quit"));
        assertTrue(activity.isFinishing());
    }
}
