/*
 * Exercises how the home activity handles page links by feeding URLs through WebViewTestPages.open
 * and then checking the reply script, dialogs, toasts, started intents or intercepted responses.
 * Several calls finish on background threads, so nextStarted and the polling loops idle the main
 * looper while sleeping in real time. Tests that reach hosts outside the sandbox set
 * http.proxyHost/Port to the ApiServer from StandIn and clear them in finally. RenderedWebView
 * gives one test a page that has content height.
 */
package com.velrator.goods.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.solvilix.biz.web.BayWebViewActivity;
import com.solvilix.biz.web.StandIn;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;
import com.velrator.goods.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import server.ApiServer;

/**
 * The home screen's page jobs, each driven as the page drives it: a URL through the container's
 * WebViewClient, the answer read from the script sent back or the screen started.
 */
@RunWith(RobolectricTestRunner.class)
public class GoodsHomeActivityTest {

    /**
     * The URL the activity is expected to load at start, checked as the WebView's last loaded URL.
     */
    private static final String HOME =
            "https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true";

    private GoodsHomeActivity activity;
    private ProgressBayWebView webView;

    @Before
    public void setUp() {
        WebViewTestPages.bootUserAgent();
        activity = Robolectric.buildActivity(GoodsHomeActivity.class).setup().get();
        webView = activity.findViewById(R.id.goods_home_webview);
    }

    private boolean open(String url) {
        // Returns whatever the open helper reports; every test asserts true for the links it
        // sends.
        return WebViewTestPages.open(webView, url);
    }

    /** OK on the market notice the page's call brought up. */
    private static void confirm() {
        // Takes the most recent dialog Robolectric recorded; the cast fails if it is not an
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The next screen started, waiting for work the call hands to a background thread. */
    private Intent nextStarted() throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s. Idling first runs any start that was posted back
        // to the main thread, and null comes back if no start arrived.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void opensTheStorefrontAndAMainFrameErrorShowsTheGoodsErrorPage() {
        assertEquals(HOME, shadowOf(WebViewTestPages.raw(webView)).getLastLoadedUrl());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which matches the name-not-resolved description.
        WebViewTestPages.mainFrameError(webView, HOME, -2, "net::ERR_NAME_NOT_RESOLVED");
        View retry = webView.findViewById(R.id.goods_network_retry);
        // The retry view's parent is the container whose visibility shows the error page.
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
    }

    @Test
    public void deviceInfoAnswersWithTheAndroidId() {
        // Robolectric's secure settings accept a chosen ANDROID_ID, so the reply can be matched
        // exactly.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        assertTrue(open("solvilix.native.app://device/info"));
        String script = WebViewTestPages.lastScript(webView);
        // The guarded chain means the script does nothing on a page without the bridge; the JSON
        // argument is in single quotes.
        assertTrue(script, script.startsWith(
                "window.nativeBridge&&window.nativeBridge.getDeviceInfo&&window.nativeBridge.getDeviceInfo('{"));
        assertTrue(script, script.contains("\"android_id\":\"a1b2c3d4\""));
    }

    @Test
    public void webviewLogPostsItsDataToTheServer() throws Exception {
        ApiServer server = StandIn.get();
        // An absolute API URL on the local server, passed in the link together with the data.
        String api = server.getBaseUrl() + "api/v3/page-logs";
        assertTrue(open("solvilix.native.app://webview/log?api=" + android.net.Uri.encode(api)
                + "&data=" + android.net.Uri.encode("{\"page\":\"home\",\"ms\":420}")));
        // Posting happens asynchronously, so this polls up to 5 s (100 rounds of 50 ms) for a log
        // to appear.
        for (int i = 0; i < 100 && server.getState().getPageLogs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Compares the newest log with the sent string exactly, so the body must arrive unchanged.
        assertEquals("{\"page\":\"home\",\"ms\":420}",
                server.getState().getPageLogs().get(server.getState().getPageLogs().size() - 1));
    }

    @Test
    public void marketCommentOpensTheStoreOnlyAfterConfirm() throws Exception {
        assertTrue(open("solvilix.native.app://market/comment"));
        // Nothing starts while the notice is up; the store only opens from the OK button.
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm();
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market page of the app's own package id.
        assertEquals("market://details?id=com.velrator.goods", market.getDataString());
    }

    @Test
    public void externalAppOpenAndJumpOfferTheMarketWhenTheAppIsAbsent() throws Exception {
        // Robolectric's package manager only knows the app under test, so the partner package
        // counts as absent and the notice offers its market page.
        assertTrue(open("solvilix.native.app://external/app/open?link=com.partner.reader&market=com.partner.reader"));
        confirm();
        assertEquals("market://details?id=com.partner.reader", nextStarted().getDataString());

        // jump takes a package parameter and falls back to the market in the same way.
        assertTrue(open("solvilix.native.app://external/app/jump?package=com.partner.notes"));
        confirm();
        assertEquals("market://details?id=com.partner.notes", nextStarted().getDataString());
    }

    @Test
    public void nativeAppRouteAndMarketLinksGoThroughTheMarketNotice() throws Exception {
        assertTrue(open("solvilix.native.app://listen/"));
        confirm();
        assertEquals("market://details?id=com.solvilix.listen", nextStarted().getDataString());

        assertTrue(open("market://details?id=com.solvilix.news&from=goods"));
        confirm();
        // A market link is passed on whole, with its extra query kept.
        assertEquals("market://details?id=com.solvilix.news&from=goods", nextStarted().getDataString());
    }

    @Test
    public void trackedLinksAreResolvedByTheServer() throws Exception {
        ApiServer server = StandIn.get();
        // Tells the server that the path /g7 leads to the item 7 page.
        server.getWeb().addLink("/g7", "https://web.storefront.example/goods-next/item/7");
        // the vendor's link host is answered by the stand-in, as the HTTP proxy of this test
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // The resolved target opens in BayWebViewActivity rather than in the home WebView.
            assertTrue(open("http://s.vendor.example/g7"));
            Intent page = nextStarted();
            assertNotNull(page);
            assertEquals(BayWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals("https://web.storefront.example/goods-next/item/7", page.getStringExtra("url"));
            // Shows the lookup reached the server through the proxy.
            assertTrue(server.getState().getRequests().stream().anyMatch(r -> r.path.equals("/g7")));

            // a link the server does not know: its message, and no page
            assertTrue(open("http://s.vendor.example/gone"));
            // The toast follows background work, so this polls up to 5 s for it.
            for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("Not found: /gone", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // Cleared in finally so later tests in the same JVM skip the proxy even when an
            // assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void unhandledNativeCallAsksForAnUpdate() {
        assertTrue(open("solvilix.native.app://goods/unknown_feature"));
        assertEquals("无法处理该操作，请更新APP到最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** A page that has rendered content. */
    @Implements(WebView.class)
    public static class RenderedWebView extends ShadowWebView {
        /**
         * Any non-zero height lets the page count as having content; only the new-WebView test
         * uses this shadow.
         */
        @Implementation
        protected int getContentHeight() {
            return 1200;
        }
    }

    @Test
    @Config(shadows = RenderedWebView.class)
    public void inNewWebViewLinkOpensANewWebPage() throws Exception {
        // On a page with content, the bay_is_oinwv flag opens the link in a new
        // BayWebViewActivity, and the full URL, flag included, is passed on.
        String url = "https://web.storefront.example/goods-next/item/3?bay_is_oinwv=true";
        assertTrue(open(url));
        Intent page = nextStarted();
        assertEquals(BayWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(url, page.getStringExtra("url"));
    }

    @Test
    public void replaceLinkOnAnEmptyPageLoadsHereAndKeepsHome() {
        String url = "https://web.storefront.example/goods-next/item/3?bay_oinwv_replace=true";
        assertTrue(open(url));
        // Moves the looper clock by 700 ms so a delayed load can run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(url, shadowOf(WebViewTestPages.raw(webView)).getLastLoadedUrl());
        // Home stays: the activity is not finishing.
        assertFalse(activity.isFinishing());
    }

    /**
     * A font and an image on the hosts the page's interceptors name come through the app's
     * caching client (the image a second time from its cache); another host is left to the WebView.
     */
    @Test
    public void fontsAndImagesOnTheNamedHostsComeThroughTheCachingClient() throws Exception {
        ApiServer server = StandIn.get();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] woff2 = {'w', 'O', 'F', '2'};
        // publish returns a URL on the server's base. Swapping that base for a CDN host sends the
        // request through the proxy while the path still matches.
        String image = server.getPageTools().publish("storage_media_image/a.png", "image/png", png)
                .replace(server.getBaseUrl(), "http://media.cdn.example/");
        String font = server.getPageTools().publish("fonts/a.woff2", "font/woff2", woff2)
                .replace(server.getBaseUrl(), "http://assets.cdn.example/");
        // the platform's extension table (Robolectric's starts empty)
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        // the CDN hosts are answered by the stand-in, as the HTTP proxy of this test
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            // The font is fetched twice, but only the image's request count is checked.
            assertArrayEquals(woff2, intercept(font).getData().readAllBytes());
            assertEquals("font/woff2", intercept(font).getMimeType());
            assertArrayEquals(png, intercept(image).getData().readAllBytes());
            assertArrayEquals(png, intercept(image).getData().readAllBytes());
            // Two image reads but one server request, so the second read came from the cache.
            assertEquals(1, server.getState().getRequests().stream()
                    .filter(r -> r.path.equals("/page-tools/files/storage_media_image/a.png")).count());
            // A null from shouldInterceptRequest leaves the load to the WebView itself.
            assertNull(intercept("http://other.example/storage_media_image/a.png"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** A sub-resource request of the page, as the WebView hands it to its client. */
    private WebResourceResponse intercept(String url) {
        WebView raw = WebViewTestPages.raw(webView);
        // Calls the client the activity set on the raw WebView, as Robolectric's shadow holds it,
        // with a GET sub-resource request that has no headers.
        return shadowOf(raw).getWebViewClient().shouldInterceptRequest(raw, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }
}
