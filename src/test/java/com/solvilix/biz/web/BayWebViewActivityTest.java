/*
 * Checks that BayWebViewActivity follows what WebViewIntentBuilder puts in its intent: the URL is
 * loaded, an appended user-agent token ends the user-agent string, and the chosen listener class
 * decides page behaviour. With QuitListener, opening the quit URL finishes the activity. With
 * DebugWebViewListener, console messages go into a log TextView whose panel stays hidden until the
 * options menu item is selected. WebViewTestPages reaches the platform WebView inside the wrapper.
 */
package com.solvilix.biz.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.web.debug.DebugWebViewListener;
import com.solvilix.biz.web.handler.QuitListener;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import app.res3.IdRes2;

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
        // The activity places a ProgressBayWebView as the first child of android.R.id.content,
        // which the cast depends on.
        ProgressBayWebView webView = (ProgressBayWebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(url, shadowOf(WebViewTestPages.raw(webView)).getLastLoadedUrl());
        // The token is appended after a single space, so the string ends in " GoodsHelp/2".
        assertTrue(WebViewTestPages.raw(webView).getSettings().getUserAgentString().endsWith(" GoodsHelp/2"));
        // open returns true when the URL is handled; under QuitListener this scheme finishes the
        // activity.
        assertTrue(WebViewTestPages.open(webView, "solvilix.native.app://webview/quit"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void debugListenerLogsThePagesConsoleInAPanelTheMenuShows() {
        WebViewTestPages.bootUserAgent();
        Intent intent = new WebViewIntentBuilder(ApplicationProvider.getApplicationContext())
                .setUrl("https://web.storefront.example/goods-next/help")
                .setListener(DebugWebViewListener.class)
                .build();
        Activity activity = Robolectric.buildActivity(BayWebViewActivity.class, intent).setup().get();
        WebView raw = WebViewTestPages.raw((ProgressBayWebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(raw).getWebChromeClient().onConsoleMessage(new ConsoleMessage("cart empty",
                "https://web.storefront.example/app.js", 12, ConsoleMessage.MessageLevel.WARNING));
        TextView log = activity.findViewById(IdRes2.tv_webview_debug_log);
        // Each entry is the level in brackets, the message, the source and the line, ending with a
        // newline.
        assertEquals("[WARNING] cart empty https://web.storefront.example/app.js (line 12)\n",
                log.getText().toString());

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // The log's parent panel starts out GONE, and selecting the menu item makes the log shown.
        assertEquals(View.GONE, ((View) log.getParent()).getVisibility());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(IdRes2.debug_webview_log)));
        assertTrue(log.isShown());
    }
}
