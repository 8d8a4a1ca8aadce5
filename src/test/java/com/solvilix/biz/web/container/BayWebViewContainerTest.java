/*
 * Checks that BayWebViewContainer forwards activity lifecycle calls to callbacks registered on the
 * page's ActivityHost, and web view page events to the listener, in the order they happen.
 * RecordingListener registers one callback set in its constructor and records every call in a
 * single list, so one expected list fixes the whole order. It runs from page creation and activity
 * create, through the start, change and finish of one simulated load, then resume, pause, result,
 * save and two back presses, to destroy and page destruction.
 */
package com.solvilix.biz.web.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.solvilix.biz.web.handler.WebViewListenerAdapter;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.activity.lifecycle.ActivityHost;
import app.webview.api.BridgeWebView;
import webpage.WebPageContext;

@RunWith(RobolectricTestRunner.class)
public class BayWebViewContainerTest {

    /** A page handler that registers lifecycle callbacks on its host, as the handlers do. */
    static class RecordingListener extends WebViewListenerAdapter {
        /**
         * One list for both lifecycle and page events, so their relative order is checked as well.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Returned from onBackPressed: false lets the press fall through, true consumes it.
         */
        boolean consumeBack;

        RecordingListener(ActivityHost page) {
            super(page);
            page.addCallbacks(new ActivityHost.ActivityLifecycleCallbacks() {
                @Override public void onCreate(@Nullable Intent intent, @Nullable Bundle state) { events.add("create"); }
                @Override public void onResume() { events.add("resume"); }
                @Override public void onPause() { events.add("pause"); }
                @Override public boolean onBackPressed() { events.add("back"); return consumeBack; }
                @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) { events.add("result " + requestCode); }
                @Override public void onSaveInstanceState(Bundle outState) { events.add("save"); }
                @Override public void onDestroy() { events.add("destroy"); }
            });
        }

        /**
         * Returning false means this handler takes over no URL, so loads go ahead as normal.
         */
        @Override public boolean canHandleUrl(String url) { return false; }
        @Override public void onPageCreated(BridgeWebView webView, @Nullable Bundle state) { events.add("page created"); }
        @Override public void onUrlStarted(String url) { events.add("started " + url); }
        @Override public void onUrlChanged(String url) { events.add("changed " + url); }
        @Override public void onUrlFinished(String url) { events.add("finished " + url); }
        @Override public void onPageDestroyed() { events.add("page destroyed"); }
    }

    @Test
    public void activityAndPageEventsReachTheHandlers() {
        WebViewTestPages.bootUserAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageContext page = new WebPageContext(activity);
        RecordingListener listener = new RecordingListener(page);
        ProgressBayWebView webView = new ProgressBayWebView(activity);
        BayWebViewContainer container = new BayWebViewContainer.Builder(page, listener, webView).build();

        container.dispatchCreate(activity.getIntent(), null);
        String url = "https://web.storefront.example/goods-next/home";
        // One start and one finish produce three entries, started, changed and finished, all for
        // the same URL.
        WebViewTestPages.client(webView).onPageStarted(WebViewTestPages.raw(webView), url, null);
        WebViewTestPages.client(webView).onPageFinished(WebViewTestPages.raw(webView), url);
        container.dispatchResume();
        container.dispatchPause();
        container.dispatchActivityResult(7, Activity.RESULT_OK, null);
        container.dispatchSaveInstanceState(new Bundle());
        // The container returns whatever the callback returns: false first, then true once
        // consumeBack is set, with a back entry logged each time.
        assertFalse(container.dispatchBackPressed());
        listener.consumeBack = true;
        assertTrue(container.dispatchBackPressed());
        // Destroy reaches the lifecycle callback before the page's onPageDestroyed runs.
        container.dispatchDestroy();

        assertEquals(List.of("page created", "create", "started " + url, "changed " + url,
                "finished " + url, "resume", "pause", "result 7", "save", "back", "back",
                "destroy", "page destroyed"), listener.events);
    }
}
