/*
 * Wraps one BaseMediaPlayer, picked once in the constructor, and forwards playback calls to it
 * while it handles audio focus. The player reports playback through onPlayerActive, which requests
 * focus when playback becomes active and gives it up when it stops. The AudioManager then calls
 * onAudioFocusChange, which ducks, pauses or resumes the player. pausedByFocusLoss links the two
 * paths: a transient loss pauses playback and sets it, and a later gain resumes playback and
 * clears it.
 */
package com.solvilix.tools.media;

import android.content.Context;
import android.media.AudioManager;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;

import com.solvilix.tools.media.widget.video.IVideoView;

import app.player.AndroidMediaPlayer;
import app.player.BaseMediaPlayer;
import app.player.ExoMediaPlayer;
import app.player.PlayerController;
import mc.MediaItemInfo;
import mc.MediaUtils;

/**
 * The player the app uses: plays one {@link MediaItemInfo} at a time through ExoPlayer, or through
 * the system player in legacy or compat mode, and holds audio focus while playback is active
 * (as the options' audio-focus flag asks: 32 gain, 64 gain that may duck others, 16 none).
 */
public class MediaPlayer implements AudioManager.OnAudioFocusChangeListener {

    public enum RepeatMode {
        REPEAT_MODE_OFF,
        REPEAT_MODE_ONE
    }

    private final PlayerController.PlayerOptions options;
    private final AudioManager audioManager;
    private final BaseMediaPlayer player;
    /**
     * True only while a granted request has not yet been abandoned, which stops repeated requests
     * and abandons.
     */
    private boolean hasFocus;
    private boolean pausedByFocusLoss;

    public MediaPlayer(Context context) {
        this(new PlayerController.PlayerOptions(context));
    }

    @OptIn(markerClass = UnstableApi.class)
    public MediaPlayer(PlayerController.PlayerOptions options) {
        this.options = options;
        MediaUtils.init(options.context);
        this.audioManager = (AudioManager) options.context.getSystemService(Context.AUDIO_SERVICE);
        // legacyMode or compatMode selects the system-backed player, otherwise the ExoPlayer one;
        // passing this lets the player call onPlayerActive and onAudioFocusChange reach it.
        this.player = options.legacyMode || options.compatMode
                ? new AndroidMediaPlayer(this, options)
                : new ExoMediaPlayer(this, options);
    }

    public void attachView(IVideoView view) {
        player.setVideoView(view);
    }

    public void play(MediaItemInfo item) {
        // Clearing the flag here and in pause and resume means a focus gain only restarts playback
        // that a transient loss paused, never playback the caller started or stopped.
        pausedByFocusLoss = false;
        player.play(item);
    }

    public void pause() {
        pausedByFocusLoss = false;
        player.pause();
    }

    public void resume() {
        pausedByFocusLoss = false;
        player.resume();
    }

    /**
     * The player is released before focus is given up, and focus is abandoned only if it was held.
     */
    public void release() {
        player.release();
        abandonFocus();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void setRepeatMode(RepeatMode mode) {
        player.setRepeatMode(mode);
    }

    public void setSpeed(float speed) {
        player.setSpeed(speed);
    }

    public long getPosition() {
        return player.getPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    /**
     * Called by the player when playback becomes active or stops being so.
     */
    public void onPlayerActive(boolean active) {
        if (active) {
            requestFocus();
        } else if (!pausedByFocusLoss) {
            abandonFocus();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A gain ends any ducking left from a CAN_DUCK loss.
                player.setDucking(false);
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    player.resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                player.setDucking(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Only a playing player is marked, so a later gain never starts playback that was
                // already paused.
                if (player.isPlaying()) {
                    pausedByFocusLoss = true;
                    player.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss clears the flag, so the pause is final and focus is released at
                // once.
                pausedByFocusLoss = false;
                player.pause();
                abandonFocus();
                break;
        }
    }

    private void requestFocus() {
        // A flag of 16 turns focus handling off; focus that is already held is not requested
        // again.
        if (hasFocus || options.audioFocusFlag == 16) {
            return;
        }
        // A flag of 64 asks for transient focus that lets others duck; any other value, such as
        // 32, asks for full gain.
        int gain = options.audioFocusFlag == 64
                ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN;
        // A denied request leaves hasFocus false, so the next active report tries again.
        hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (hasFocus) {
            hasFocus = false;
            audioManager.abandonAudioFocus(this);
        }
    }
}
