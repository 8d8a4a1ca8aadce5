/*
 * setUp registers two DeviceStore providers under the media and calendar authorities, so rows the
 * listeners insert stay in memory for the tests to read. It also starts an ApiServer and points
 * both base URLs at it. Tests drive a listener through a TestPage URL, use waitFor when the work
 * finishes off the main thread, and check the page's callback script, the stored rows or the
 * started intents. waitFor is shared with FeedbackJobsTest.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.web.handler.calendar.BayCalendarListener;
import com.solvilix.biz.web.handler.pdf.PdfListener;
import com.solvilix.biz.web.handler.pdf.PdfPageAdapter;
import com.solvilix.biz.web.handler.pdf.PdfPreviewActivity;
import com.solvilix.biz.web.snapshot.WebViewSnapshotActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import res.ViewIds;
import server.ApiServer;

/**
 * The page tools behind the bridge, each driven as the page drives it (a URL through the
 * container's WebViewClient), against the stand-in server where they fetch or upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PageToolsJobsTest {

    private ApiServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    private DeviceStore media;
    private DeviceStore calendar;

    @Before
    public void setUp() throws Exception {
        // create(authority) registers the provider with Robolectric's resolver, so resolver calls
        // on that authority reach this instance.
        media = Robolectric.buildContentProvider(DeviceStore.class).create(MediaStore.AUTHORITY).get();
        calendar = Robolectric.buildContentProvider(DeviceStore.class).create(CalendarContract.AUTHORITY).get();
        server = ApiServer.start();
        SBClient.BASE_API_URL = server.getBaseUrl();
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void screenshotIsToldToThePage() {
        TestPage p = new TestPage(ScreenshotListener.class);
        // The container is moved to the started state before the picture is saved, as a visible
        // page would be.
        p.container.dispatchStart();
        // the system's screenshot tool saves its picture
        ContentValues shot = new ContentValues();
        // The row is made to look like one saved by the system's screenshot tool: a Screenshot_
        // name under Pictures/Screenshots/.
        shot.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_20261216.png");
        shot.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shot);
        // DeviceStore.insert sends no change notification, so the test sends it by hand.
        app.getContentResolver().notifyChange(uri, null);
        // Idling runs the observers that the notification posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.nativeBridge&&window.nativeBridge.onScreenCapture&&window.nativeBridge.onScreenCapture()",
                p.lastScript());
    }

    @Test
    public void captureRegionSavesToTheAlbum() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), SnapshotListener.class);
        // (Robolectric's WebView has no size of its own, so the page names the region)
        assertTrue(p.open("solvilix.native.app://webview/capture_region/save_to_album?x=0&y=10&width=300&height=200"));
        // A 0 and an empty message are expected for a successful save.
        assertTrue(p.lastScript(), p.lastScript().endsWith("onWebViewCaptureSaveToAlbum(0, \"\")"));
        // The first row in the images table is the saved capture.
        ContentValues saved = media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        assertEquals("image/jpeg", saved.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // The row must not be left pending, or other apps would not see the picture.
        assertEquals(0, (int) saved.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // Row 1's file is non-empty only if the listener wrote the picture through the stream
        // DeviceStore registered on insert.
        assertTrue(media.file(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")).length() > 0);
    }

    @Test
    public void captureUrlGoesThroughTheSnapshotScreen() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), SnapshotListener.class);
        String page = "https://web.storefront.example/goods-next/poster";
        assertTrue(p.open("solvilix.native.app://webview/capture_url/save_to_album?url="
                + enc(page) + "&width=300&height=500"));
        // The capture is handed to a snapshot screen that is started for a result.
        Intent started = shadowOf(p.activity).getNextStartedActivityForResult().intent;
        Activity snapshot = Robolectric.buildActivity(WebViewSnapshotActivity.class, started).setup().get();
        // The raw WebView is reached as the first child of the first child of the content view.
        WebView raw = (WebView) ((ViewGroup) ((ViewGroup) snapshot.findViewById(android.R.id.content))
                .getChildAt(0)).getChildAt(0);
        assertEquals(page, shadowOf(raw).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand to
        // let the snapshot proceed.
        shadowOf(raw).getWebViewClient().onPageFinished(raw, page);

        assertEquals(WebViewSnapshotActivity.RESULT_SUCCESS, shadowOf(snapshot).getResultCode());
        // The snapshot screen's result code and intent are passed to the container, and the page
        // then receives the save callback.
        p.container.dispatchActivityResult(56576, shadowOf(snapshot).getResultCode(),
                shadowOf(snapshot).getResultIntent());
        assertTrue(p.lastScript(), p.lastScript().endsWith("onWebViewCaptureSaveToAlbum(0, \"\")"));
    }

    @Test
    public void imageSaveFromHttpFromDataUrlAndABadUrl() throws Exception {
        // Storage permissions are granted so the save is not stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The server serves the PNG bytes at the returned URL, giving the download something to
        // fetch.
        String url = server.getPageTools().publish("poster.png", "image/png", png());
        TestPage p = new TestPage(ImageDownloadListener.class);

        assertTrue(p.open("solvilix.native.app://image/save_to_album?url=" + enc(url)));
        waitFor(() -> p.lastScript() != null);
        assertEquals("window.imageSaveToAlbum(0,\"保存成功\")", p.lastScript());

        // The data URL carries the same PNG bytes inline, with no line breaks in the Base64.
        String data = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP);
        ((WebView) p.webView.getRawWebView()).evaluateJavascript("reset", null);
        assertTrue(p.open("solvilix.native.app://image/save_to_album?url=" + enc(data)));
        // Both saves answer with the same text, so the reset script first makes lastScript differ.
        // This wait ends only when the second save has answered.
        waitFor(() -> !"reset".equals(p.lastScript()));
        assertEquals("window.imageSaveToAlbum(0,\"保存成功\")", p.lastScript());
        // Each successful save adds one row: one from http and one from the data URL.
        assertEquals(2, media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());

        // The server has no such file, so the save should fail.
        assertTrue(p.open("solvilix.native.app://image/save_to_album?url="
                + enc(server.getBaseUrl() + "page-tools/files/missing.png")));
        // Only the leading 1 of a failed answer is checked, not its message.
        waitFor(() -> p.lastScript().startsWith("window.imageSaveToAlbum(1"));
    }

    @Test
    public void calendarEventsWithWeeklyRuleAndAMissingEnd() {
        // Calendar permissions are granted so the listener can write events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        TestPage p = new TestPage(BayCalendarListener.class);
        // 2026-12-16 is a Wednesday
        String data = "[{\"title\":\"上新\",\"startTime\":\"20261216190000\",\"endTime\":\"20261216200000\","
                + "\"rrule\":\"1FREQ=WEEKLY;COUNT=4\",\"androidRemindType\":\"alert\",\"remindOffsetMin\":10},"
                + "{\"title\":\"没有结束\",\"startTime\":\"20261217190000\",\"remindOffsetMin\":0}]";
        // The first event carries a rrule with a leading 1 and a reminder; the second has no
        // endTime.
        assertTrue(p.open("solvilix.native.app://calendar_event/add?data=" + enc(data)));
        waitFor(() -> p.lastScript() != null);

        // Only one event row is written, because the event without an end is rejected.
        assertEquals(1, calendar.rows(CalendarContract.Events.CONTENT_URI).size());
        ContentValues event = calendar.rows(CalendarContract.Events.CONTENT_URI).get(0);
        // The stored rule drops the page's leading 1 and gains BYDAY from the start day's weekday.
        assertEquals("FREQ=WEEKLY;BYDAY=WE;COUNT=4", event.getAsString(CalendarContract.Events.RRULE));
        // The duration is end minus start: 19:00:00 to 20:00:00 is 3600 seconds.
        assertEquals("P3600S", event.getAsString(CalendarContract.Events.DURATION));
        // The reminder's minutes come from remindOffsetMin, which is 10.
        assertEquals(10, (int) calendar.rows(CalendarContract.Reminders.CONTENT_URI).get(0)
                .getAsInteger(CalendarContract.Reminders.MINUTES));
        // Each failed event is reported back by its title together with a message.
        assertEquals("window.nativeBridge&&window.nativeBridge.onCalEventsAdded(2,"
                + "\"[{\\\"title\\\":\\\"没有结束\\\",\\\"message\\\":\\\"endTime 参数为空\\\"}]\")", p.lastScript());
    }

    @Test
    public void calendarUrlWithBrokenOrNoDataIsAnsweredAsFailed() {
        TestPage p = new TestPage(BayCalendarListener.class);
        // Broken JSON is answered with the same failure prefix; only that prefix is checked.
        assertTrue(p.open("solvilix.native.app://calendar_event/add?data=" + enc("[{\"title\":")));
        assertTrue(p.lastScript(), p.lastScript().startsWith("window.nativeBridge&&window.nativeBridge.onCalEventsAdded(2,"));
        // With no data parameter at all, the report carries an empty title.
        assertTrue(p.open("solvilix.native.app://calendar_event/add"));
        assertEquals("window.nativeBridge&&window.nativeBridge.onCalEventsAdded(2,"
                + "\"[{\\\"title\\\":\\\"\\\",\\\"message\\\":\\\"data 参数为空\\\"}]\")", p.lastScript());
        // Neither broken request writes an event row.
        assertEquals(0, calendar.rows(CalendarContract.Events.CONTENT_URI).size());
    }

    @Test
    public void pdfPreviewRendersAndOpensThroughTheFileProvider() {
        // The PDF text is plain ASCII, so its bytes are the file as written.
        String url = server.getPageTools().publish("manual.pdf", "application/pdf",
                PDF.getBytes(StandardCharsets.US_ASCII));
        TestPage p = new TestPage(PdfListener.class);
        assertTrue(p.open("solvilix.native.app://pdf/preview?title=Manual&url=" + enc(url)
                + "&file_name=manual.pdf"));
        Intent started = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(PdfPreviewActivity.class.getName(), started.getComponent().getClassName());
        // The preview screen is built from the started intent, which makes it fetch and render the
        // file.
        Activity preview = Robolectric.buildActivity(PdfPreviewActivity.class, started).setup().get();

        Intent[] view = new Intent[1];
        // A one-slot array lets the lambda record the intent it found, since lambdas can only
        // capture effectively final locals.
        waitFor(() -> (view[0] = shadowOf(preview).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The file is shared through the app's file provider under cache/pdf/, named by the
        // file_name parameter.
        assertEquals("content://com.velrator.goods.webview.fileprovider/cache/pdf/manual.pdf",
                view[0].getDataString());
        RecyclerView pages = preview.findViewById(ViewIds.content_rv);
        // Pages are shown in a RecyclerView through PdfPageAdapter.
        assertTrue(pages.getAdapter() instanceof PdfPageAdapter);
    }

    // ---------------------------------------------------------------- helpers

    /** A one-page PDF. */
    private static final String PDF = "%PDF-1.4\n"
            + "1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>endobj\n"
            + "trailer<</Root 1 0 R>>\n%%EOF\n";

    /**
     * Encodes a 4x4 bitmap filled with one color as a PNG. The quality value is ignored for PNG,
     * which is lossless.
     */
    private static byte[] png() {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4,
                android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (work on other threads posts back). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds from the first call.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so callbacks posted back from other threads
            // have run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The time limit is checked only after the condition, so a condition that holds on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 20 ms pause gives background threads time to make progress; an interrupt
                // fails the test.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
