package app.player;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.solvilix.tools.media.MediaPlayer;
import com.solvilix.tools.media.widget.video.IVideoView;

/**
 * What the players share: their name and flags from the options, the video view they draw into,
 * and the active state they report to the {@link MediaPlayer} that made them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class BaseMediaPlayer implements PlayerController {

    private final MediaPlayer mediaPlayer;
    protected final String name;
    /**
     * Transfer and load statistics are collected only when the options enable traffic stats.
     */
    protected final boolean statsEnabled;
    /**
     * With audio focus always held, a pause or end does not report playback as stopped.
     */
    protected final boolean keepPlayingState;
    @Nullable
    private IVideoView videoView;

    protected BaseMediaPlayer(MediaPlayer mediaPlayer, PlayerController.PlayerOptions options) {
        this.mediaPlayer = mediaPlayer;
        this.name = options.name;
        this.statsEnabled = options.enableTrafficStats;
        this.keepPlayingState = options.alwaysHoldAudioFocus;
    }

    protected void notifyPlaying(boolean playing) {
        mediaPlayer.onPlayerActive(playing);
    }

    /**
     * Draws into the surface, or detaches video output when it is null or no longer valid.
     */
    protected abstract void bindSurface(@Nullable Surface surface, @Nullable IVideoView videoView);

    public abstract void setSpeed(float speed);

    public abstract long getPosition();

    public abstract long getDuration();

    /**
     * The view's current surface is bound at once, and again each time the view's surface changes.
     */
    @Override
    public void setVideoView(@Nullable IVideoView view) {
        if (videoView != null) {
            videoView.setSurfaceListener(null);
        }
        videoView = view;
        if (view == null) {
            bindSurface(null, null);
            return;
        }
        view.setSurfaceListener(surface -> bindSurface(surface, view));
        bindSurface(view.getSurface(), view);
    }

    @Override
    public void release() {
        if (videoView != null) {
            videoView.setSurfaceListener(null);
            videoView = null;
        }
    }
}
