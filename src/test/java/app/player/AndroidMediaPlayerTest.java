/*
 * Drives the library MediaPlayer in legacy mode over Robolectric's system-player shadow. setUp
 * registers one playable URL and one URL that throws IOException when set as the data source. It
 * also keeps the shadow of each created system player so tests can inspect its source, volume and
 * state. Tests advance the main looper by a fixed time so that asynchronous preparation, and the
 * fallback from the failing URL, complete before the assertions run.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.solvilix.tools.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import mc.MediaItemInfo;

/**
 * MediaPlayer in legacy mode plays through AndroidMediaPlayer on the system player
 * (Robolectric's ShadowMediaPlayer).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMediaPlayerTest {

    private static final String GOOD = "https://media.test/tone.mp3";
    private static final String BROKEN = "https://media.test/broken.mp3";

    private Context context;
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 100) means a 1000 ms duration and a 100 ms preparation delay, so idling
        // for 200 ms is enough for prepare to finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(GOOD)),
                new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(BROKEN)),
                new IOException("unreachable"));
        // The listener overwrites the field on each creation, so it ends up holding the shadow of
        // the last system player created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.shadow = shadow);
    }

    private MediaPlayer legacyPlayer() {
        PlayerController.PlayerOptions options = new PlayerController.PlayerOptions(context);
        options.legacyMode = true;
        return new MediaPlayer(options);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void failingUrlFallsBackAndPlaybackDucksOnFocusLoss() {
        MediaPlayer player = legacyPlayer();
        // The two URLs are tried in order. The first fails on its data source, so playback moves
        // to the second, and the shadow's source URI confirms this.
        player.play(new MediaItemInfo.Builder().url(BROKEN).url(GOOD).build());
        idle(200);
        assertTrue(player.isPlaying());
        assertEquals(Uri.parse(GOOD), shadow.getSourceUri());

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Invokes the focus listener the player registered, as the system would on a transient
        // loss that allows ducking. The player answers by lowering the left volume to 0.8.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.8f, shadow.getLeftVolume(), 0.001f);

        player.pause();
        assertFalse(player.isPlaying());
        player.release();
        // release takes the system player to its END state.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    @Test
    public void resumeWhilePreparingStillStartsPlayback() {
        MediaPlayer player = legacyPlayer();
        player.play(new MediaItemInfo.Builder().url(GOOD).build());
        // resume is called before the 100 ms preparation has finished, and playback must still
        // begin once prepare completes.
        player.resume();
        idle(200);
        assertTrue(player.isPlaying());
        player.release();
    }
}
