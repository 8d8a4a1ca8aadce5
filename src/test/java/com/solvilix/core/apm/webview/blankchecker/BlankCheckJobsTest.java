/*
 * Tests the blank-page check on pages opened through BayWebViewActivity. Both API base URLs point
 * at a local ApiServer, Sentry is started offline with a capture installed, and the APM
 * initializer runs once per test. Each test opens a page with the bay_wvbc query flag and fires
 * onPageStarted. It then moves the clock 5 s twice so the first and second checks run, pumping the
 * main looper each time. The first test uses the upload variant and expects one event whose detail
 * links two stored JPEG screenshots. The second enables the refresh overlay and checks that a
 * reload that draws is not reported again.
 */
package com.solvilix.core.apm.webview.blankchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import abtest.AbTestClient;
import api.LogFileProvider;
import app.monitor.SentryReporter;
import app.res3.IdRes2;
import com.solvilix.base.http.HttpDebugUtil;
import com.solvilix.biz.web.BayWebViewActivity;
import com.solvilix.biz.web.WebViewIntentBuilder;
import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.core.apm.ApmModuleInitializer;
import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import io.sentry.Sentry;
import io.sentry.SentryCapture;
import io.sentry.SentryEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.ApiServer;
import server.ObjectStoreHandler;

/**
 * The blank-page check as the app joins it: ApmModuleInitializer puts BlankCheckListener among
 * the page's default listeners and sends its blank pages to Sentry. Robolectric's web view renders
 * no HTML, so the page's paint is the web view's own background: white, with a dark block once the
 * page has drawn; the engine's sizing and content height come from the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BlankCheckJobsTest.PageWebView.class)
public class BlankCheckJobsTest {

    /** The engine's part: it fills the space its parent gives it and reports the page's content height. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The real WebView behind this shadow, so the overrides below can set its size and bounds
         * directly.
         */
        @RealObject
        private WebView web;

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // setMeasuredDimension is protected, so it is called by reflection. The view takes the
            // full size of both specs, whatever their mode.
            ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
                    ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // Sets the four bounds straight on the view without the usual layout work, then
            // reports the frame as changed.
            web.setLeft(left);
            web.setTop(top);
            web.setRight(right);
            web.setBottom(bottom);
            return true;
        }

        @Implementation
        protected int getContentHeight() {
            // Every page reports a content height of 300, whatever URL was loaded.
            return 300;
        }
    }

    private static final String PAGE = "https://web.storefront.example/goods-next/order";
    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiServer server;
    private SentryCapture sentry;

    @Before
    public void setUp() throws Exception {
        WebViewTestPages.bootUserAgent();
        server = ApiServer.start();
        HttpDebugUtil.setDebugStatus(context, true);
        HttpDebugUtil.setApiV3BaseUrl(context, server.getBaseUrl());
        HttpDebugUtil.setApiBaseUrl(context, server.getBaseUrl());
        // Clears the LogFileProvider singleton so the next use makes a new one within this test.
        Field provider = LogFileProvider.class.getDeclaredField("instance");
        provider.setAccessible(true);
        provider.set(null, null);
        SentryCapture.offline(context);
        // Sentry is started after going offline, with no traces sampled. The capture installed
        // right after records the events and hints it sends.
        new SentryReporter.ReporterBuilder(context)
                .setDsn("https://YOUR_SENTRY_KEY@sentry.example/304")
                .setTracesSampleRate(0.0)
                .start();
        sentry = SentryCapture.install();
        // the boot runs this once per process; the listener list is static, so drop an earlier test's
        Field classes = DefaultWebViewListener.class.getDeclaredField("listenerClasses");
        classes.setAccessible(true);
        ((List<?>) classes.get(null)).removeAll(Collections.singleton(BlankCheckListener.class));
        // With any earlier entry removed, this call leaves BlankCheckListener in the static list
        // once.
        new ApmModuleInitializer("stable64", false).initWhenPrivacyAccepted(context);
    }

    @After
    public void tearDown() {
        // Sentry is closed before the server stops, and setUp starts both again for the next test.
        Sentry.close();
        server.stop();
    }

    /** A page opened as the app opens one (DefaultWebViewListener's handlers); its engine starts the URL. */
    private ProgressBayWebView open(String url) {
        // The intent is built with the app's own builder, so the activity and its default
        // listeners see a normal page open.
        Intent intent = new WebViewIntentBuilder(context).setUrl(url).build();
        Activity activity = Robolectric.buildActivity(BayWebViewActivity.class, intent).setup().get();
        ProgressBayWebView webView = (ProgressBayWebView)
                ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // With no HTML drawn, this white background is all the checker sees on the page.
        WebViewTestPages.raw(webView).setBackgroundColor(Color.WHITE);
        started(webView);
        return webView;
    }

    /** The engine starts the page's URL (a load or a reload). */
    private static void started(ProgressBayWebView webView) {
        WebView raw = WebViewTestPages.raw(webView);
        // Calls the page client's onPageStarted with the view's current URL. The looper is then
        // idled so whatever that call posts runs.
        WebViewTestPages.client(webView).onPageStarted(raw, raw.getUrl(), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 s, idling the main looper each round. The assertion
        // fails the test if done is still false.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void after5s() {
        // Moves the shadow clock by 5 s and runs what became due on the main looper. This is how
        // the delayed checks fire without real waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blankPageIsReportedWithItsScreenshotsInTheObjectStore() throws Exception {
        // Puts the app in the itygi test's upload group and blocks until the variant is fetched,
        // so the client holds it before the page opens.
        server.getState().setAbGroup("itygi", "upload");
        AbTestClient.getVariant(context, "itygi", null).toBlocking().first();
        open(PAGE + "?bay_wvbc=1");
        after5s();   // first check: blank, screenshot, network probes
        after5s();   // second check, second screenshot
        // Waits until the capture holds at least one event.
        await(() -> !sentry.events.isEmpty());

        SentryEvent event = sentry.events.get(0);
        assertEquals("webview blank page", event.getMessage().getMessage());
        // The event is tagged with the check version.
        assertEquals("v4", event.getTag("blank_check_version"));
        String detail = (String) event.getExtra("detail");
        assertTrue(detail, detail.contains("isFirstBlank=true, isSecondBlank=true"));
        // the render-gone field: no renderer crashed
        assertTrue(detail, detail.contains("detail=healthy"));
        // Two screenshots are stored, one for each check. Each key must appear in the detail as a
        // path under the bucket, and each body must begin with the JPEG start marker FF D8.
        assertEquals(2, server.getObjects().getObjects().size());
        for (String key : server.getObjects().getObjects().keySet()) {
            assertTrue(detail, detail.contains("/" + ObjectStoreHandler.BUCKET + "/" + key));
            byte[] jpeg = server.getObjects().getObject(key);
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }

    @Test
    public void refreshOverlayOnABlankPageReloadsItAndADrawnPageIsNotReported() throws Exception {
        ProgressBayWebView webView = open(PAGE + "?bay_wvbc=1&bay_wvbc_refresh=1");
        // With bay_wvbc_refresh=1 the web view holds a refresh button. Its parent is the overlay
        // that is shown or hidden.
        View overlay = webView.findViewById(IdRes2.btn_blank_refresh);
        View shown = (View) overlay.getParent();
        assertEquals(View.GONE, shown.getVisibility());
        after5s();
        after5s();
        // After both checks find the page blank, the overlay is shown and exactly one event has
        // been sent.
        await(() -> shown.getVisibility() == View.VISIBLE);
        assertEquals(1, sentry.events.size());

        overlay.performClick();
        // Clicking the button reloads the raw web view exactly once.
        assertEquals(1, shadowOf(WebViewTestPages.raw(webView)).getReloadInvocations());
        // the reloaded page draws: a dark block under the checker's first sampled line
        LayerDrawable drawn = new LayerDrawable(new Drawable[] {new ColorDrawable(Color.WHITE), new ColorDrawable(Color.DKGRAY)});
        // Layer 1 is sized 80 by 80 at the top left, so only that corner turns dark gray while the
        // white layer fills the rest.
        drawn.setLayerSize(1, 80, 80);
        WebViewTestPages.raw(webView).setBackground(drawn);
        // onPageStarted fires again, as it does for a reload, so the checks start over on the
        // drawn page.
        started(webView);
        after5s();
        after5s();   // when (wrongly) blank, the second check would run now and report
        // Idles for about 1 s more, so any late report or overlay change has happened before the
        // checks below.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The overlay is hidden again for the drawn page, and no second event is sent.
        assertEquals(View.GONE, shown.getVisibility());
        assertEquals(1, sentry.events.size());
    }
}
