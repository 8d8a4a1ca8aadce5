/*
 * Opens share/universal links through ShareV2Listener and checks the system chooser each one
 * starts, reading the inner send intent from EXTRA_INTENT. Text shares join the text and the URL.
 * Image shares end as a PNG file in the cache's share folder, whether the image came from a URL on
 * a local ApiServer or from a base64 data URI. Image work finishes off the main thread, so those
 * tests poll with PageToolsJobsTest.waitFor. The picked app comes back as a broadcast to
 * UniversalShareBroadcastReceiver, and the page gets the app's package name.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.biz.web.handler.share.universal.UniversalShareBroadcastReceiver;
import com.velrator.goods.common.WechatInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The page's system share sheet (share/universal/*), reached through the page's share listener:
 * the chooser opens with what the page gave, and the app the user picks comes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalShareJobsTest {

    @Before
    public void startSharing() {
        new WechatInitializer().init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void textShareOpensTheChooserAndReportsThePickedApp() throws Exception {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        // Only this test starts the container, and it is the one that waits for an answer after
        // the chooser has opened.
        p.container.dispatchStart();
        // The shared text is the text followed by the URL, with exactly one space between them in
        // the result below.
        assertTrue(p.open("solvilix.native.app://share/universal/text?text=" + Uri.encode("好物 ")
                + "&url=" + Uri.encode("https://web.storefront.example/goods-next/item/7")));

        Intent chooser = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("好物 https://web.storefront.example/goods-next/item/7", send.getStringExtra(Intent.EXTRA_TEXT));

        // the system tells the receiver behind the chooser's callback which app was picked
        PendingIntent callback = PendingIntent.getBroadcast(p.activity, 9094,
                new Intent(p.activity, UniversalShareBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // A PendingIntent equal to the chooser's callback, sent with EXTRA_CHOSEN_COMPONENT, plays
        // the system's part after the user picks an app.
        callback.send(p.activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the package of the picked component reaches the page.
        assertEquals("window.nativeBridge&&window.nativeBridge.onAppUniversalShareChannelSelected"
                + "&&window.nativeBridge.onAppUniversalShareChannelSelected(\"com.tencent.mm\")", p.lastScript());
    }

    @Test
    public void textShareWithoutAUrlSharesTheTextAlone() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        assertTrue(p.open("solvilix.native.app://share/universal/text?text=" + Uri.encode("好物")));

        Intent chooser = shadowOf(p.activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a url the text is shared unchanged, with nothing appended.
        assertEquals("好物", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageSharesFromAUrlAndFromBase64OpenTheChooser() throws Exception {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        // A 4×4 bitmap compressed to PNG gives real PNG bytes to serve and to encode.
        Bitmap dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        dot.compress(Bitmap.CompressFormat.PNG, 100, png);
        ApiServer server = ApiServer.start();
        try {
            // publish returns the address at which the server serves these bytes.
            String url = server.getPageTools().publish("poster.png", "image/png", png.toByteArray());
            assertTrue(p.open("solvilix.native.app://share/universal/image?imgurl=" + Uri.encode(url)));
            assertSharedPng(sharedImage(p));
            // an address the server does not have: the page's user is told, no share sheet
            assertTrue(p.open("solvilix.native.app://share/universal/image?imgurl="
                    + Uri.encode(server.getBaseUrl() + "page-tools/files/missing.png")));
            // The failed download is reported off the main thread, so the test waits for the
            // toast.
            PageToolsJobsTest.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享出现错误"));
            // A null here means no chooser was started for the failed image.
            assertEquals(null, shadowOf(p.activity).getNextStartedActivity());
        } finally {
            server.stop();
        }
        // The base64 share needs no server, so it runs after the server stops; NO_WRAP keeps the
        // data URI on one line.
        assertTrue(p.open("solvilix.native.app://share/universal/base64_image?img=" + Uri.encode(
                "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))));
        assertSharedPng(sharedImage(p));
    }

    /** Typed image/png, named with one ".png", and PNG inside. */
    private static void assertSharedPng(Intent send) throws Exception {
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String name = stream.getLastPathSegment();
        // Exactly one dot, four characters from the end: x.png passes, while x.jpg.png fails
        // because its first dot is at index 1, not 5.
        assertTrue(name, name.endsWith(".png") && name.indexOf('.') == name.length() - 4);
        // The stream's last path segment names the file written under the cache's share folder.
        byte[] bytes = Files.readAllBytes(new File(ApplicationProvider.getApplicationContext().getCacheDir(), "share/" + name).toPath());
        // Every PNG starts with 0x89 followed by the letters PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
    }

    /** The share intent inside the chooser the page's call opens. */
    private static Intent sharedImage(TestPage p) {
        Intent[] chooser = new Intent[1];
        // The one-slot array lets the lambda hand back the chooser intent it found while waitFor
        // retries.
        PageToolsJobsTest.waitFor(() -> (chooser[0] = shadowOf(p.activity).getNextStartedActivity()) != null);
        return chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void captureCurrentTellsThePageWhenTheCaptureFails() {
        TestPage p = new TestPage(TestBizActivity.class, new Intent(), ShareV2Listener.class);
        // Robolectric's WebView never gets a size (its engine takes setFrame), so there is nothing
        // to capture: the page hears why, and no share sheet opens
        assertTrue(p.open("solvilix.native.app://share/universal/capture_current"));
        assertEquals("window.nativeBridge&&window.nativeBridge.onCaptureCompleted"
                + "&&window.nativeBridge.onCaptureCompleted(\"empty capture area\")", p.lastScript());
        assertEquals(null, shadowOf(p.activity).getNextStartedActivity());
    }
}
