/*
 * Each test opens a TestPage hosted by TestBizActivity with one listener, then checks the hosting
 * screen. The checks cover closing on quit, back presses turned into page calls, the back/forward
 * status script, and immersive window flags set from the start URL. They also call the bayViewObj
 * JavaScript interface by reflection.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/**
 * Page jobs that act on the hosting screen (a BizActivity), driven through the container.
 */
@RunWith(RobolectricTestRunner.class)
public class PageControlJobsTest {

    /**
     * The immersive-mode query parameter is what the window job reads when this address is the
     * start URL.
     */
    private static final String HOME =
            "https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true";

    @Test
    public void quitClosesTheScreen() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), QuitListener.class);
        assertTrue(p.open("solvilix.native.app://webview/quit"));
        assertTrue(p.activity.isFinishing());
    }

    @Test
    public void quitWithUnknownRollbackAnchorStillCloses() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), QuitListener.class);
        // An anchor the page doesn't know, such as cart, still lets the screen close.
        assertTrue(p.open("solvilix.native.app://webview/quit?rollback=cart"));
        assertTrue(p.activity.isFinishing());
    }

    @Test
    public void interceptQuitTurnsBackPressIntoAPageCall() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), QuitInterceptListener.class);
        p.webView.loadUrl("https://web.storefront.example/goods-next/order");
        // Before interception is turned on, the back press is not consumed, so it returns false.
        assertFalse(p.container.dispatchBackPressed());

        assertTrue(p.open("solvilix.native.app://webview/intercept_quit"));
        // Once interception is on, the press is consumed: the page is called with "back" and the
        // screen stays open.
        assertTrue(p.container.dispatchBackPressed());
        assertEquals("window.nativeBridge&&window.nativeBridge.onNativeQuitClicked&&window.nativeBridge.onNativeQuitClicked(\"back\")",
                p.lastScript());
        assertFalse(p.activity.isFinishing());
    }

    @Test
    public void backForwardStatus() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), QuitInterceptListener.class);
        assertTrue(p.open("solvilix.native.app://webview/back_forward_status"));
        // A fresh page has no history in either direction, so both values are false.
        assertTrue(p.lastScript(), p.lastScript().endsWith(
                "onNativeBackForwardStatus({ canGoBack: false, canGoForward: false})"));
    }

    @Test
    public void immersiveModeAndBayViewObj() throws Exception {
        // The flags are applied while the page is built from the url extra, with no URL opened.
        TestPage p = new TestPage(TestBizActivity.class, new Intent().putExtra("url", HOME),
                WindowListener.class);
        int flags = p.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // A status bar color of 0 is fully transparent, letting the page draw under the bar.
        assertEquals(0, p.activity.getWindow().getStatusBarColor());

        Object bayViewObj = shadowOf((WebView) p.webView.getRawWebView()).getJavascriptInterface("bayViewObj");
        Method height = bayViewObj.getClass().getMethod("getStatusbarHeight");
        // Only a non-negative height is required.
        assertTrue((int) height.invoke(bayViewObj) >= 0);
        // Calling closeWebview from the page side should finish the host screen.
        bayViewObj.getClass().getMethod("closeWebview").invoke(bayViewObj);
        assertTrue(p.activity.isFinishing());
    }
}
