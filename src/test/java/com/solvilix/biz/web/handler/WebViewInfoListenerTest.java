/*
 * Checks that opening the native-scheme webview info URL in a container built around
 * WebViewInfoListener answers the page with a script. The user agent is booted and the container's
 * create step runs before the URL is opened. The last script the web view evaluated must call the
 * bridge's onGetWebViewInfo callback with a JSON string that has a userAgent key.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solvilix.biz.web.container.BayWebViewContainer;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webpage.WebPageContext;

@RunWith(RobolectricTestRunner.class)
public class WebViewInfoListenerTest {

    @Test
    public void webviewInfoAnswersThePage() {
        WebViewTestPages.bootUserAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebPageContext page = new WebPageContext(activity);
        ProgressBayWebView webView = new ProgressBayWebView(activity);
        // dispatchCreate runs the container's create step with the activity's intent and no saved
        // state. The URL is opened only after that step.
        new BayWebViewContainer.Builder(page, new WebViewInfoListener(page), webView).build()
                .dispatchCreate(activity.getIntent(), null);

        // The test needs open to report success for the native-scheme URL before it reads any
        // script.
        assertTrue(WebViewTestPages.open(webView, "solvilix.native.app://webview/info"));

        String script = WebViewTestPages.lastScript(webView);
        // The prefix fixes the guarded call form, so the page raises no error when nativeBridge or
        // its callback is absent. The answer is passed as one single-quoted JSON string.
        assertTrue(script, script.startsWith(
                "window.nativeBridge&&window.nativeBridge.onGetWebViewInfo&&window.nativeBridge.onGetWebViewInfo('{"));
        assertTrue(script, script.contains("\"userAgent\":"));
    }
}
