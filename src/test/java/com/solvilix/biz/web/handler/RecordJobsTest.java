/*
 * Runs the page's recorder end to end as links opened through RecordWebListener, in the order
 * prepare, start, finish. setUp replaces the microphone with a source that writes a 440 Hz sine as
 * 16-bit little-endian samples at real-time pace, so recording yields volume callbacks and a real
 * file. Each step answers the page with scripts, and only the latest script can be read. collect
 * therefore steps the main looper one task at a time and keeps every script it sees. The test then
 * cross-checks the debug record, the server's evaluated audio, the uploaded file and the callback
 * payloads, and finally replays the record from the debug screen.
 */
package com.solvilix.biz.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;

import androidx.test.core.app.ApplicationProvider;

import com.solvilix.base.http.SBClient;
import com.solvilix.biz.common.utils.StorageUtils;
import com.solvilix.biz.web.handler.audio.RecordWebListener;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceDebugActivity;
import com.solvilix.biz.web.handler.audio.unisound.HiVoiceDebugRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import app.res3.IdRes2;
import hivoice.HiVoiceDebugManager;
import server.ApiServer;

/**
 * The page's voice recorder (hivoice/*): the microphone (Robolectric's audio record, fed a tone),
 * the CDN upload and the evaluation on the stand-in server, the answers on window.bayHivoiceRecorder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * Prefix of every recorder callback: the guard makes the page's script do nothing when
     * window.bayHivoiceRecorder or the method is absent.
     */
    private static final String R = "window.bayHivoiceRecorder&&window.bayHivoiceRecorder.";

    private ApiServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        SBClient.BASE_API_URL = server.getBaseUrl();
        // Both API bases point at the local server so every request the recorder makes reaches it.
        SBClient.BASE_API_V3_URL = server.getBaseUrl();
        StorageUtils.init(app); // as the boot's MiscInitializer does
        // The manager is a singleton that outlives a test; clearing it makes get(0) below this
        // test's recording.
        HiVoiceDebugManager.getInstance().clear();
        // a 440 Hz tone at the microphone
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Sample counter kept across reads so the sine continues without a jump between
            // buffers.
            private long n;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Writes whole samples only: the bound stops before a trailing odd byte, which is
                // left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    // Sample n at 16 kHz is sin(2π·440·n/16000) scaled to 8000, well within a
                    // short's ±32767.
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / 16000.0));
                    buffer[i] = (byte) s;
                    buffer[i + 1] = (byte) (s >> 8);
                }
                try {
                    // Sleeps size/32 ms, since 16,000 samples × 2 bytes is 32 bytes a millisecond;
                    // a 3200-byte buffer sleeps 100 ms.
                    Thread.sleep(size / 32); // 16 kHz, 2 bytes a sample: real time
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The source is static, so it must be removed before the next test.
        ShadowAudioRecord.clearSource();
        server.stop();
    }

    @Test
    public void recordUploadAndEvaluate() throws Exception {
        // Without this grant, start gives the permission failure checked in the test below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestPage p = new TestPage(RecordWebListener.class);
        List<String> scripts = new ArrayList<>();

        assertTrue(p.open("solvilix.native.app://hivoice/prepare?recorder=" + enc("{\"engine\":\"default\"}")));
        collect(p, scripts, s -> s.contains("onPrepareSuccess"));
        assertTrue(p.open("solvilix.native.app://hivoice/start?oss=" + enc("{\"mediaCode\":\"speaking\"}")
                + "&hivoice=" + enc("{\"header\":{\"session-id\":\"s-1\",\"appkey\":\"k\"},"
                + "\"body\":{\"text\":\"brother\",\"mode\":\"E\"}}")));
        // Waiting for a volume callback ensures recording is running before finish is sent.
        collect(p, scripts, s -> s.contains("onVolume("));
        assertTrue(scripts.contains(R + "onRecordStart&&window.bayHivoiceRecorder.onRecordStart()"));

        assertTrue(p.open("solvilix.native.app://hivoice/finish"));
        collect(p, scripts, s -> s.contains("onEvaluateSucceed"));
        // Evaluation and upload may finish in either order; collect tests every script gathered so
        // far, so this wait ends at once if its script came first.
        collect(p, scripts, s -> s.contains("onUploadSucceed"));

        HiVoiceDebugRecord record = HiVoiceDebugManager.getInstance().getRecords().get(0);
        assertEquals("brother", record.targetText());
        assertEquals("s-1", record.sessionInfo.sessionId);
        assertTrue(new File(record.localFilePath).length() > 44);
        // the evaluation heard what was recorded, the CDN holds the same file
        byte[] evaluated = server.getPageTools().file(record.sessionInfo.audioPlayUrl).content;
        // The evaluated audio is fetched by the record's play URL and must be as long as the local
        // file.
        assertEquals(new File(record.localFilePath).length(), evaluated.length);
        String evaluateScript = last(scripts, "onEvaluateSucceed");
        // A newline would break the single-quoted JS string literal that carries the payload.
        assertFalse(evaluateScript, evaluateScript.contains("\n")); // one line in the page's JS string
        // The regex keeps only the quoted argument; decoding it as Base64 and then UTF-8 must give
        // the record's response JSON exactly.
        String json = new String(Base64.decode(evaluateScript.replaceAll(".*onEvaluateSucceed\\('([^']*)'\\)", "$1"),
                Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals(record.responseJson, json);
        String cdn = last(scripts, "onUploadSucceed").replaceAll(".*onUploadSucceed\\('([^']*)'\\)", "$1");
        assertTrue(cdn, cdn.contains("/page-tools/files/speaking/"));
        // The uploaded file matches the evaluated audio in length, so both got the same recording.
        assertEquals(evaluated.length, server.getPageTools().file(cdn).content.length);

        // the debug screen lists the record and replays it
        HiVoiceDebugActivity debug = Robolectric.buildActivity(HiVoiceDebugActivity.class).setup().get();
        LinearLayout list = debug.findViewById(IdRes2.biz_hivoice_debug_container);
        assertEquals(1, list.getChildCount());
        // ShadowMediaPlayer needs media info for a data source before it can prepare it: a 1200 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.localFilePath),
                new ShadowMediaPlayer.MediaInfo(1200, 0));
        list.getChildAt(0).findViewById(IdRes2.biz_hivoice_item_play_local).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("播放中 1200ms", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startWithoutMicrophonePermission() {
        TestPage p = new TestPage(RecordWebListener.class);
        assertTrue(p.open("solvilix.native.app://hivoice/start?oss=" + enc("{\"mediaCode\":\"speaking\"}")
                + "&hivoice=" + enc("{\"header\":{},\"body\":{}}")));
        // No grant was given here, so start answers with the permission-failed callback.
        assertEquals(R + "onGrandPermissionFailed&&window.bayHivoiceRecorder.onGrandPermissionFailed()",
                p.lastScript());
    }

    /** Runs main-thread work one task at a time, keeping each script the page gets, until one fits. */
    private static void collect(TestPage p, List<String> scripts, Predicate<String> until) {
        // A wall-clock deadline, because recording and upload run on real threads.
        long end = System.currentTimeMillis() + 10_000;
        String seen = p.lastScript();
        while (System.currentTimeMillis() < end) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                // One task at a time, so each script is read before a later one replaces it.
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                try {
                    // When idle, waits briefly so background threads can post more work.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            String script = p.lastScript();
            // A reference comparison: a new script object counts even if its text repeats, and the
            // same object is never added twice.
            if (script != null && script != seen) {
                seen = script;
                scripts.add(script);
            }
            // Checks all gathered scripts, not just the newest, so a match collected by an earlier
            // call also ends this one.
            for (String s : scripts) {
                if (until.test(s)) {
                    return;
                }
            }
        }
        // Listing what did arrive shows which step stalled.
        throw new AssertionError("timed out; scripts: " + scripts);
    }

    /**
     * Returns the latest matching script, failing the test when none matches.
     */
    private static String last(List<String> scripts, String name) {
        String found = null;
        for (String s : scripts) {
            if (s.contains(name)) {
                found = s;
            }
        }
        assertNotNull(name, found);
        return found;
    }

    private static String enc(String s) {
        // Query-value encoding: spaces become + and quotes, braces and colons become %xx.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
