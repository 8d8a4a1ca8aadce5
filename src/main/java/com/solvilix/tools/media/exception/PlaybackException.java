package com.solvilix.tools.media.exception;

import androidx.annotation.Nullable;

/**
 * A playback failure with the player's error code.
 */
public class PlaybackException extends Exception {

    private final int code;

    public PlaybackException(int code, String message, @Nullable Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
