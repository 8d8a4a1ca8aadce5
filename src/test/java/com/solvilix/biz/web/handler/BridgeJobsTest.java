/*
 * Each test builds a TestPage around a single listener class, opens one bridge URL, and checks the
 * visible effect: the activity's window, an intent the activity started, the raw WebView as
 * Robolectric's shadow records it, or the last script sent to the page. Some tests pass only the
 * listener, others an Intent or a host activity as well. No state is shared between tests, since
 * each one builds its own page.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewFeature;

import com.solvilix.biz.web.handler.browser.BrowserOpenListener;
import com.solvilix.nightmode.renderer.NightThemeCover;

import event.ListenerRegistry;
import events.NightModeChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job driven as the page drives it: a URL through the container's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {

    @Test
    public void backWithoutHistoryFinishes() {
        // A freshly built page has no history to go back through, so the back job closes the
        // screen instead.
        TestPage p = new TestPage(BackListener.class);
        assertTrue(p.open("solvilix.native.app://webview/back"));
        assertTrue(p.activity.isFinishing());
    }

    @Test
    public void keepScreenOnEnableAndDisable() {
        TestPage p = new TestPage(ScreenKeepOnListener.class);
        // The window flags hold other bits as well, so both checks mask out only this one. For
        // example, (flags & keep) == keep means the flag is set, and 0 means it is cleared.
        int keep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue(p.open("solvilix.native.app://webview/keep_screen_on/enable"));
        assertEquals(keep, p.activity.getWindow().getAttributes().flags & keep);
        assertTrue(p.open("solvilix.native.app://webview/keep_screen_on/disable"));
        assertEquals(0, p.activity.getWindow().getAttributes().flags & keep);
    }

    @Test
    public void orientationLandscape() {
        TestPage p = new TestPage(WebViewOrientationListener.class);
        // This URL uses a different scheme prefix from most tests, and the assertion still expects
        // it to be taken.
        assertTrue(p.open("example.native.app://webview/orientation/landscape"));
        // USER_LANDSCAPE lets the sensor choose either landscape side, within the user's rotation
        // setting.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, p.activity.getRequestedOrientation());
    }

    @Test
    public void systemUiFlagsFromTheIntentUrl() {
        // Nothing is opened in this test: the flags come from the url extra read when the page is
        // built, and bay_status_bar=hide is what asks for fullscreen.
        Intent intent = new Intent().putExtra("url",
                "https://web.storefront.example/goods-next/home?bay_status_bar=hide");
        TestPage p = new TestPage(intent, WebViewSystemUiListener.class);
        int flags = p.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void notificationStatusAndSettings() {
        TestPage p = new TestPage(SystemNotificationListener.class);
        assertTrue(p.open("solvilix.native.app://system_notification/query_status"));
        // The script is passed as the failure message so it shows up if the check fails.
        // Robolectric reports notifications as enabled by default, which is why true is expected.
        assertTrue(p.lastScript(), p.lastScript().contains("updateNotificationSettings(true)"));
        assertTrue(p.open("solvilix.native.app://system_notification/open"));
        // The open job should start the system's per-app notification settings screen.
        Intent started = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
    }

    @Test
    public void bindKeyboardReloads() {
        TestPage p = new TestPage(KeyboardListener.class);
        WebView raw = (WebView) p.webView.getRawWebView();
        // The test counts reloads before and after, so only the reload caused by this URL is
        // measured.
        int before = shadowOf(raw).getReloadInvocations();
        assertTrue(p.open("solvilix.native.app://webview/bind_keyboard"));
        assertEquals(before + 1, shadowOf(raw).getReloadInvocations());
    }

    @Test
    public void renderFinishedIsConsumed() {
        TestPage p = new TestPage(RenderFinishListener.class);
        // The only expectation here is that the URL is taken rather than loaded.
        assertTrue(p.open("solvilix.native.app://webview/render-finished"));
    }

    @Test
    public void browserOpenStartsTheBrowser() {
        TestPage p = new TestPage(BrowserOpenListener.class);
        assertTrue(p.open("learningapp.native.app://browser/open?url=https%3A%2F%2Fshop.example%2Fa"));
        Intent started = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://shop.example/a", started.getDataString());
    }

    @Test
    public void wechatAbsentCallsTheFailCallback() {
        TestPage p = new TestPage(WechatOpenListener.class);
        assertTrue(p.open("example.native.app://wechat/open"));
        // The app can't be opened under Robolectric, so the fail callback runs. The && guard means
        // the call is skipped if the page never defined it.
        assertEquals("window.failOpenWxCallback&&window.failOpenWxCallback()", p.lastScript());
    }

    @Test
    public void maskAndNightModeObj() throws Exception {
        TestPage p = new TestPage(ThemeListener.class);
        // open=true puts the night cover over the WebView's view, and open=false takes it away
        // again.
        assertTrue(p.open("solvilix.native.app://webview/mask?open=true"));
        assertTrue(NightThemeCover.isShown(p.webView.getView()));
        assertTrue(p.open("solvilix.native.app://webview/mask?open=false"));
        assertFalse(NightThemeCover.isShown(p.webView.getView()));

        // The interface is looked up by the name the page's JavaScript uses, and its methods are
        // invoked by reflection as that JavaScript would call them.
        Object nightModeObj = shadowOf((WebView) p.webView.getRawWebView()).getJavascriptInterface("nightModeObj");
        assertEquals(false, nightModeObj.getClass().getMethod("getIsNightMode").invoke(nightModeObj));
        assertEquals(true, nightModeObj.getClass().getMethod("isListenSupport").invoke(nightModeObj));
    }

    @Test
    public void nightModeEventReachesThePageWithoutCrash() {
        TestPage p = new TestPage(ThemeListener.class);
        // The event is posted through ListenerRegistry, the same way the app announces a
        // night-mode change.
        ListenerRegistry.post(new NightModeChangedEvent(true));
        // the page goes dark only where androidx.webkit says the WebView supports force-dark
        assertEquals(WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
                        ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF,
                ((WebView) p.webView.getRawWebView()).getSettings().getForceDark());
    }

    @Test
    public void menuItemsSetThenAChosenItemRunsItsScript() {
        TestPage p = new TestPage(ContextMenuListener.class);
        p.webView.loadUrl("https://web.storefront.example/goods-next/item/7");
        // The title and action lists are paired by position: Copy runs copyText and Note runs
        // addNote.
        assertTrue(p.open("solvilix.native.app://menuitems/set?title=Copy,Note&action=copyText,addNote"));

        FakeActionMode mode = new FakeActionMode();
        // wrapActionMode receives the mode the WebView would start on a text selection, and should
        // fill its menu from the stored items.
        p.webView.getWebViewContextMenuManager().wrapActionMode(mode);
        assertEquals(2, mode.menu.size());
        ((org.robolectric.fakes.RoboMenuItem) mode.menu.getItem(1)).click();

        // Item 1 is Note, so choosing it runs its paired action as a script; the chosen item also
        // finishes the mode.
        assertEquals("addNote()", p.lastScript());
        assertTrue(mode.finished);
    }

    @Test
    public void menuItemsSetWithoutTitleOrActionLeavesNoMenu() {
        TestPage p = new TestPage(ContextMenuListener.class);
        p.webView.loadUrl("https://web.storefront.example/goods-next/item/7");
        // With no title or action parameter, no items are stored, so the menu later comes out
        // empty.
        assertTrue(p.open("solvilix.native.app://menuitems/set?from=home"));

        FakeActionMode mode = new FakeActionMode();
        p.webView.getWebViewContextMenuManager().wrapActionMode(mode);
        assertEquals(0, mode.menu.size());
    }

    @Test
    public void httpLinksStayInTheWebView() {
        TestPage p = new TestPage(BackListener.class);
        // An https link is not a bridge URL, so open returns false and the WebView is left to load
        // it.
        assertFalse(p.open("https://web.storefront.example/goods-next/item/1"));
        assertNotNull(p.container);
    }
}
