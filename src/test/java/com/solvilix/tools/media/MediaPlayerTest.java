/*
 * Plays a generated one-second tone through MediaPlayer, from a local file or a local HTTP server.
 * It measures playback by the PCM bytes the shadow AudioTrack receives, through a static listener
 * added before and removed after each test. The tests check end of playback, audio focus, speed,
 * repeat, and fallback to an item's second URL. They also check that an HTTP error is not retried
 * and that a cached item plays after the server stops.
 */
package com.solvilix.tools.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import androidx.media3.datasource.cache.SimpleCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import mc.MediaItemInfo;
import mc.MediaUtils;

/**
 * MediaPlayer with its default player, ExoMediaPlayer, on media3's ExoPlayer under Robolectric:
 * the shadow AudioTrack takes the PCM the player renders, so the bytes written show what played.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /** One second of 8 kHz 16-bit mono: 16000 bytes of PCM. */
    private static final byte[] TONE = MediaTestSupport.wav(1000);
    /**
     * The tone's bytes after its first 44, the amount of PCM a full play should write; assertions
     * compare the counter with it.
     */
    private static final int PCM_BYTES = TONE.length - 44;

    private final AtomicLong written = new AtomicLong();
    /**
     * Counts bytes across every AudioTrack, so cachedItemPlaysAgainWithoutTheNetwork resets it
     * between its two players.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener counter =
            (track, data, format) -> written.addAndGet(data.length);
    private Context context;
    private MediaTestSupport.ToneServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ShadowAudioTrack.addAudioDataListener(counter);
        server = new MediaTestSupport.ToneServer(TONE);
    }

    @After
    public void tearDown() {
        // Removing the listener keeps the static listener list from carrying this test's counter
        // into the next test.
        ShadowAudioTrack.removeAudioDataListener(counter);
        server.server.stop(0);
    }

    private String localTone() throws Exception {
        // Writes the tone into app files and plays it by file URI, so these cases need no server.
        File file = new File(context.getFilesDir(), "tone.wav");
        Files.write(file.toPath(), TONE);
        return Uri.fromFile(file).toString();
    }

    @Test
    public void playsPausesResumesAndEndsHoldingAudioFocusWhileActive() throws Exception {
        MediaPlayer player = new MediaPlayer(context);
        player.play(new MediaItemInfo.Builder().url(localTone()).build());
        assertTrue(MediaTestSupport.runUntil(player::isPlaying));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The player registers itself as the focus listener when play starts.
        assertSame(player, shadowOf(audio).getLastAudioFocusRequest().listener);

        player.pause();
        assertFalse(player.isPlaying());
        player.resume();
        // Position at the 1000 ms duration with playback stopped is how these tests detect the end
        // of the tone.
        assertTrue(MediaTestSupport.runUntil(() -> player.getPosition() == 1000 && !player.isPlaying()));
        assertEquals(1000, player.getDuration());
        assertTrue(written.get() >= PCM_BYTES);
        // Reaching the end gives audio focus back, with the player as the abandoned listener.
        assertSame(player, shadowOf(audio).getLastAbandonedAudioFocusListener());
        player.release();
    }

    @Test
    public void doubleSpeedRendersHalfTheAudio() throws Exception {
        MediaPlayer player = new MediaPlayer(context);
        player.play(new MediaItemInfo.Builder().url(localTone()).build());
        player.setSpeed(2f);
        assertTrue(MediaTestSupport.runUntil(player::isPlaying));
        assertTrue(MediaTestSupport.runUntil(() -> !player.isPlaying()));
        // At double speed, fewer than 0.6 × 16000 = 9600 PCM bytes may be written, about half of
        // one normal play.
        assertTrue("written " + written.get(), written.get() < PCM_BYTES * 0.6);
        player.release();
    }

    @Test
    public void repeatOneKeepsPlayingPastTheEnd() throws Exception {
        MediaPlayer player = new MediaPlayer(context);
        player.play(new MediaItemInfo.Builder().url(localTone()).build());
        player.setRepeatMode(MediaPlayer.RepeatMode.REPEAT_MODE_ONE);
        // More than 3 × PCM_BYTES is more audio than three plays of the tone, and the player is
        // still playing afterwards.
        assertTrue(MediaTestSupport.runUntil(() -> written.get() > 3L * PCM_BYTES));
        assertTrue(player.isPlaying());
        player.release();
    }

    @Test
    public void unreachableUrlFallsBackToTheItemsSecondUrl() throws Exception {
        MediaPlayer player = new MediaPlayer(context);
        player.play(new MediaItemInfo.Builder()
                .url("http://127.0.0.1:1/tone.wav")
                .url(server.url("/tone.wav"))
                .build());
        assertTrue(MediaTestSupport.runUntil(() -> player.getPosition() == 1000 && !player.isPlaying()));
        // The server saw one request, for the second URL, after the first URL failed.
        assertEquals(1, server.hits("/tone.wav"));
        player.release();
    }

    @Test
    public void httpErrorIsNotRetriedWithTheNextUrl() throws Exception {
        MediaPlayer player = new MediaPlayer(context);
        player.play(new MediaItemInfo.Builder()
                .url(server.url("/missing.wav"))
                .url(server.url("/tone.wav"))
                .build());
        assertTrue(MediaTestSupport.runUntil(() -> server.hits("/missing.wav") > 0));
        // Its result is ignored; the call only lets playback go on for as long as runUntil waits.
        MediaTestSupport.runUntil(() -> false);
        assertEquals(0, server.hits("/tone.wav"));
        assertFalse(player.isPlaying());
        player.release();
    }

    @Test
    public void cachedItemPlaysAgainWithoutTheNetwork() throws Exception {
        MediaItemInfo item = new MediaItemInfo.Builder()
                .url(server.url("/tone.wav")).title("tone").cache("lesson-1", "audio").build();
        MediaPlayer first = new MediaPlayer(context);
        first.play(item);
        assertTrue(MediaTestSupport.runUntil(() -> first.getPosition() == 1000 && !first.isPlaying()));
        first.release();
        File dir = MediaUtils.getCacheDir("lesson-1", "audio");
        // Waits for the released player's cache folder to be unlocked, so the second player can
        // open the same cache.
        assertTrue(MediaTestSupport.runUntil(() -> !SimpleCache.isCacheFolderLocked(dir)));
        // With the server stopped and the counter reset, anything the second player writes comes
        // from the cache.
        server.server.stop(0);
        written.set(0);

        MediaPlayer again = new MediaPlayer(context);
        again.play(item);
        assertTrue(MediaTestSupport.runUntil(() -> again.getPosition() == 1000 && !again.isPlaying()));
        assertTrue(written.get() >= PCM_BYTES);
        // The hit count is still one, from the first player.
        assertEquals(1, server.hits("/tone.wav"));
        again.release();
    }
}
