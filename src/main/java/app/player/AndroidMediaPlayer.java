/*
 * Wraps a platform android.media.MediaPlayer behind the BaseMediaPlayer contract and tries a media
 * item's URLs in order until one of them prepares. play goes through startPlayback, which resets
 * the player, opens a fresh PlaylistCursor and hands the first URL to playUrl. onPrepared then
 * either resumes or parks at position 0, while onError or a failing setDataSource moves on to the
 * next URL. Speed, volume, ducking, repeat mode and seeks requested at the wrong time are cached
 * in fields, and restoreRunnable replays them on the next resume. A main-looper Handler drives a
 * ticker that snapshots position and duration every tickInterval milliseconds.
 */
package app.player;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.RestrictTo;

import com.solvilix.tools.media.MediaPlayer;
import com.solvilix.tools.media.exception.PlaybackException;
import com.solvilix.tools.media.widget.video.IVideoView;

import mc.MediaItemInfo;
import logging.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AndroidMediaPlayer extends BaseMediaPlayer {
    private static final String TAG = "AndroidMediaPlayer";
    private final android.media.MediaPlayer mediaPlayer;
    private final Handler handler;
    private final ProgressTicker ticker;
    private final PlayerController.PlayerOptions options;
    /**
     * Delay in milliseconds between progress snapshots, used both for the first tick and for each
     * repost by ProgressTicker.
     */
    private int tickInterval = 60;

    /**
     * Set by startPlayback and cleared by stopAndReset; most public controls return early while it
     * is null.
     */
    private PlaylistCursor cursor;
    /**
     * Last position and duration stored by saveProgress, both cleared to 0 when a new item starts.
     */
    private long savedPosition, savedDuration;
    // 1: idle, 3: prepared, 4: completed
    private int state = 1;
    /**
     * Latest what code from onInfo, reset to 1 when a new item starts.
     */
    private int infoCode = 1;
    private float volume = 1f;
    private boolean duckingEnabled = false;
    private MediaPlayer.RepeatMode repeatMode = MediaPlayer.RepeatMode.REPEAT_MODE_OFF;
    /**
     * Decides whether onPrepared starts playback: startPlayback takes it from the caller, pause
     * clears it and resume sets it.
     */
    private boolean playWhenReady = false;
    /**
     * Replays the cached settings onto the player and is run once by resume through pendingAction.
     * Speed is pushed only when it differs from appliedSpeed. The pending seek is consumed so it
     * fires once, and a pending seek of 0 is skipped because the check needs a value above 0.
     */
    private final Runnable restoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (appliedSpeed != speed) {
                setSpeed(speed);
            }
            setVolume(volume);
            setDucking(duckingEnabled);
            setRepeatMode(repeatMode);
            if (pendingSeek > 0) {
                seekTo(pendingSeek);
                pendingSeek = -1;
            }
        }
    };
    /**
     * One-shot action that the next resume runs and then clears; playUrl sets it, and setSpeed
     * sets it while not playing.
     */
    private Runnable pendingAction = null;
    private float speed = 1f;
    /**
     * Speed last pushed to the player successfully; it is compared with speed to skip a redundant
     * setPlaybackParams.
     */
    private float appliedSpeed = 1f;
    /**
     * Target of a seek requested while idle or completed; -1 means no seek is pending.
     */
    private long pendingSeek = -1;
    private float appliedVolume = 1f;
    private IVideoView videoView;

    public AndroidMediaPlayer(MediaPlayer player, PlayerController.PlayerOptions options) {
        super(player, options);
        this.options = options;
        this.mediaPlayer = new android.media.MediaPlayer();
        // Bound to the main looper, so ticks run on the main thread; the
        // removeCallbacksAndMessages(null) calls clear everything queued on this handler.
        this.handler = new Handler(Looper.getMainLooper());
        this.ticker = new ProgressTicker();

        mediaPlayer.setOnPreparedListener(this::onPrepared);
        mediaPlayer.setOnInfoListener(this::onInfo);
        mediaPlayer.setOnErrorListener(this::onError);
        mediaPlayer.setOnCompletionListener(this::onCompletion);
        mediaPlayer.setOnVideoSizeChangedListener(this::onVideoSizeChanged);
        // In notification mode the player is tagged as a notification sonification stream before
        // any data source is set.
        if (options.notificationMode) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
        }
    }

    /**
     * Queues the first tick after tickInterval and reports playing at once; called when an item
     * starts and on each resume.
     */
    private void startProgressTicker() {
        handler.postDelayed(ticker, tickInterval);
        notifyPlaying(true);
    }

    /**
     * Clearing the handler queue is what stops the self-reposting ticker; the notification is
     * optional so that pause can honour keepPlayingState.
     */
    private void stopProgressTicker(boolean needNotify) {
        handler.removeCallbacksAndMessages(null);
        if (needNotify) {
            notifyPlaying(false);
        }
    }

    /**
     * Shared by onCompletion and stopAndReset: it stops ticks, takes a final snapshot (which
     * returns early once the state is idle or completed) and reports not playing unless
     * keepPlayingState is set.
     */
    private void finishPlayback() {
        handler.removeCallbacksAndMessages(null);
        saveProgress();
        if (!keepPlayingState) {
            notifyPlaying(false);
        }
    }

    /**
     * Each run stores a snapshot and reposts itself, so ticks continue until the handler queue is
     * cleared.
     */
    private class ProgressTicker implements Runnable {
        @Override
        public void run() {
            saveProgress();
            handler.postDelayed(this, tickInterval);
        }
    }

    /**
     * Returns false when no item is loaded or the URLs are used up. Otherwise it resets the player
     * and re-enters playUrl, so repeated failures walk through the list until it runs out.
     */
    private boolean retryWithNextUrl() {
        PlaylistCursor cursor = this.cursor;
        if (cursor == null || !cursor.hasNext()) {
            return false;
        }
        mediaPlayer.reset();
        playUrl(cursor.nextUrl());
        return true;
    }

    private void onPrepared(android.media.MediaPlayer mp) {
        this.state = 3;
        if (playWhenReady) {
            resume();
        } else {
            // With playWhenReady false this seek goes straight to the player, since the state is
            // now prepared, leaving the item parked at its start.
            seekTo(0);
        }
    }

    private boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
        Logger.debug(TAG, "onInfo, what: " + what + ", extra: " + extra + ", name: " + name);
        infoCode = what;
        // Returning false leaves the info event to the player's default handling.
        return false;
    }

    private boolean onError(android.media.MediaPlayer mp, int what, int extra) {
        Logger.error(TAG, "onError, what: " + what + ", extra: " + extra + ", name: " + name);
        // Returning true after a successful retry marks the error as handled, so the platform does
        // not go on to call the completion listener for the failed URL.
        if (retryWithNextUrl()) {
            return true;
        }
        onPlaybackError(new PlaybackException(2, "mp internal error, what: " + what + ", extra: " + extra, null));
        return false;
    }

    private void onCompletion(android.media.MediaPlayer mp) {
        this.state = 4;
        finishPlayback();
    }

    private void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height) {
        applyVideoSize();
    }

    private void playUrl(String url) {
        Logger.debug(TAG, "play0, url: " + url + ", name: " + name);
        try {
            if (url.startsWith("file:///android_asset/")) {
                Uri uri = Uri.parse(url);
                String path = uri.getPath().substring("/android_asset/".length());
                try (AssetFileDescriptor fd = options.context.getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(options.context, Uri.parse(url));
            }
            // Preparation is asynchronous and ends in onPrepared or onError.
            mediaPlayer.prepareAsync();
            // Makes the first resume after preparing reapply the cached settings. The reset player
            // is back at normal speed.
            appliedSpeed = 1f;
            pendingAction = restoreRunnable;
        } catch (Throwable e) {
            Logger.exception(TAG, e);
            if (!retryWithNextUrl()) {
                onPlaybackError(new PlaybackException(2, "setDataSource failed", e));
            }
        }
    }

    private void startPlayback(MediaItemInfo item, boolean playWhenReady) {
        // A new cursor restarts fallback from the item's first URL; the reset drops any earlier
        // data source so that setDataSource is accepted again.
        cursor = new PlaylistCursor(item);
        mediaPlayer.reset();
        state = 1;
        String url = cursor.nextUrl();
        // An item with no URLs stops here with an error, and the state stays idle.
        if (url == null) {
            onPlaybackError(new PlaybackException(2, "no url to play", null));
            return;
        }
        savedPosition = 0;
        savedDuration = 0;
        infoCode = 1;
        // Ticks start before preparation finishes, but saveProgress skips them while the state is
        // still idle.
        startProgressTicker();
        // Must be set before playUrl so that onPrepared sees the caller's choice.
        this.playWhenReady = playWhenReady;
        playUrl(url);
    }

    private void onPlaybackError(Throwable e) {
        state = 1;
    }

    private void saveProgress() {
        long pos, duration;
        if (isIdle() || isCompleted()) {
            return;
        }
        pos = getPosition();
        duration = getDuration();
        // A position past the end is clamped, so 10050 against a duration of 10000 becomes 10000;
        // the > 0 checks keep the -1 failure values out of the clamp.
        if (pos > duration && pos > 0 && duration > 0) {
            pos = duration;
        }
        // A pair is stored only when both reads succeeded, and an unchanged pair returns early.
        if (pos >= 0 && duration >= 0) {
            if (pos == savedPosition && duration == savedDuration) {
                return;
            }
            savedPosition = pos;
            savedDuration = duration;
        }
    }

    private void applyVideoSize() {
        if (videoView == null) {
            return;
        }
        if (isIdle() || isCompleted()) {
            return;
        }
        int width = mediaPlayer.getVideoWidth();
        int height = mediaPlayer.getVideoHeight();
        // Sizes of 0 are not passed to the view.
        if (width > 0 && height > 0) {
            videoView.setVideoSize(width, height, 1f);
        }
    }

    public long getDuration() {
        // Any exception from the platform call becomes -1, which saveProgress treats as an
        // unusable value.
        try {
            return mediaPlayer.getDuration();
        } catch (Throwable e) {
            return -1;
        }
    }

    public long getPosition() {
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Throwable e) {
            return -1;
        }
    }

    public boolean isCompleted() {
        return state == 4;
    }

    public boolean isIdle() {
        return state == 1;
    }

    public void seekTo(long position) {
        if (cursor == null) {
            return;
        }
        // While idle or completed the item is replayed and the position is stored; once it is
        // prepared, resume runs restoreRunnable, which performs the seek. For example, seeking to
        // 5000 after completion replays the item and jumps to 5000.
        if (isCompleted() || isIdle()) {
            Logger.debug(TAG, "seek, attach listener, name: " + name);
            play(cursor.getItem());
            pendingSeek = position;
            return;
        }
        try {
            mediaPlayer.seekTo((int) position);
        } catch (Throwable ignored) {
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        // While not playing, the speed is only cached, and restoreRunnable is queued for the next
        // resume.
        if (!isPlaying()) {
            pendingAction = restoreRunnable;
            return;
        }
        try {
            PlaybackParams params = mediaPlayer.getPlaybackParams();
            params.setSpeed(speed);
            mediaPlayer.setPlaybackParams(params);
            appliedSpeed = speed;
        } catch (Throwable ignored) {
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        try {
            // Ducking scales the stored volume by 0.8, so 0.5 becomes 0.4 on both channels; the
            // unscaled value is kept so it can be restored later.
            appliedVolume = duckingEnabled ? volume * 0.8f : volume;
            mediaPlayer.setVolume(appliedVolume, appliedVolume);
        } catch (Throwable ignored) {
        }
    }

    public void stopAndReset() {
        if (cursor == null) {
            return;
        }
        // Idle is set first so that the final saveProgress inside finishPlayback returns early.
        state = 1;
        try {
            mediaPlayer.stop();
        } catch (Throwable ignored) {
        }
        finishPlayback();
        // With no cursor, later pause, resume and seek calls do nothing until the next play.
        cursor = null;
    }

    @Override
    public void play(MediaItemInfo item) {
        startPlayback(item, true);
    }

    @Override
    public void setDucking(boolean enabled) {
        this.duckingEnabled = enabled;
        // Computed from the stored unscaled volume, so toggling ducking on and off never compounds
        // the 0.8 factor.
        float volume = enabled ? this.volume * 0.8f : this.volume;
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void setRepeatMode(MediaPlayer.RepeatMode mode) {
        this.repeatMode = mode;
        try {
            // Only REPEAT_MODE_ONE maps to platform looping; every other mode plays the item once.
            mediaPlayer.setLooping(mode == MediaPlayer.RepeatMode.REPEAT_MODE_ONE);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            // Reports false when no item is loaded or when the platform call throws.
            return cursor != null && mediaPlayer.isPlaying();
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    protected void bindSurface(Surface surface, IVideoView videoView) {
        this.videoView = videoView;
        try {
            // An invalid surface is replaced with null, which detaches video output.
            if (surface == null || !surface.isValid()) {
                surface = null;
            }
            mediaPlayer.setSurface(surface);
        } catch (Throwable ignored) {
        }
        // Reapplied so that a newly bound view receives the current video dimensions.
        applyVideoSize();
    }

    @Override
    public void pause() {
        if (cursor == null) {
            return;
        }
        // Clearing it means a preparation still in progress ends parked at 0 instead of starting.
        playWhenReady = false;
        try {
            mediaPlayer.pause();
        } catch (Throwable ignored) {
        }
        stopProgressTicker(!keepPlayingState);
    }

    @Override
    public void release() {
        super.release();
        stopProgressTicker(true);
        stopAndReset();
        // The platform player is released last, after stopAndReset has used it.
        mediaPlayer.release();
    }

    @Override
    public void resume() {
        if (cursor == null) {
            return;
        }
        playWhenReady = true;
        try {
            mediaPlayer.start();
        } catch (Throwable ignored) {
        }
        startProgressTicker();
        // Runs after start, so setSpeed inside restoreRunnable sees a started player; clearing it
        // afterwards keeps it to one run.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
