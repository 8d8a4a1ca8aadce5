/*
 * Starts SentryReporter with a traces sample rate of 1.0 so every transaction is kept, then
 * collects sent transactions through SentryCapture. One page start and finish are driven through
 * the web view's client. The tracer's listener must turn them into exactly one webview_trace
 * transaction tagged with the URL without its query, a status of 0 and the plugin type, and
 * holding a webview_load span. tearDown closes Sentry so its global state does not carry into
 * other tests.
 */
package com.solvilix.biz.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.lib.webview.ProgressBayWebView;
import com.solvilix.lib.webview.WebViewTestPages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.monitor.SentryReporter;
import io.sentry.Sentry;
import io.sentry.SentryCapture;
import io.sentry.protocol.SentryTransaction;

/**
 * A page load traced as a Sentry transaction: the tracer's listener on the web view hears the
 * engine start and finish the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewTracerTest {

    @After
    public void tearDown() {
        Sentry.close();
    }

    @Test
    public void pageLoadIsOneTransactionWithItsUrlAndLoadSpan() {
        Context context = ApplicationProvider.getApplicationContext();
        // offline is called before the reporter starts and install after it; the test reads the
        // transactions from capture.transactions.
        SentryCapture.offline(context);
        new SentryReporter.ReporterBuilder(context)
                .setEnvironment("stable64")
                .setDsn("https://YOUR_SENTRY_KEY@sentry.example/304")
                .setTracesSampleRate(1.0)
                .start();
        SentryCapture capture = SentryCapture.install();

        WebViewTestPages.bootUserAgent();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressBayWebView webView = new ProgressBayWebView(activity);
        activity.setContentView(webView);
        WebViewTracer tracer = new WebViewTracer(activity);
        // The tracer hears page events only through this listener, so it must be set before the
        // page starts.
        webView.setPageLoadListener(tracer.getListener());

        String url = "https://web.storefront.example/goods-next/home?solvilix_immersive_mode=true";
        // Calling the client by hand replaces a real load: one start and one finish for the same
        // URL.
        WebViewTestPages.client(webView).onPageStarted(WebViewTestPages.raw(webView), url, null);
        WebViewTestPages.client(webView).onPageFinished(WebViewTestPages.raw(webView), url);

        assertEquals(1, capture.transactions.size());
        SentryTransaction trace = capture.transactions.get(0);
        assertEquals("webview_trace", trace.getTransaction());
        // The query is dropped from the tag, e.g. ...home?solvilix_immersive_mode=true becomes
        // ...home.
        assertEquals("https://web.storefront.example/goods-next/home", trace.getTag("webview_url"));
        assertEquals("0", trace.getTag("webview_status"));
        assertTrue(trace.getTag("webview_type").endsWith("DefaultWebViewPlugin"));
        assertEquals("webview_load", trace.getSpans().get(0).getOp());
    }
}
