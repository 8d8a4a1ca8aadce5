/*
 * Defines the playback contract that player implementations fulfil, plus PlayerOptions, a mutable
 * option holder passed to a player when it is constructed. The constructor reads the decode and
 * audio-focus flags through PlayerFlags, the other fields start from fixed defaults, and the
 * setters return this so they can be chained. toString turns the flag codes into readable names
 * for logging.
 */
package app.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.solvilix.tools.media.MediaPlayer;
import com.solvilix.tools.media.widget.video.IVideoView;

import mc.MediaItemInfo;
import mc.MediaUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface PlayerController {
    void play(MediaItemInfo item);
    void setDucking(boolean enabled);
    void setVideoView(IVideoView view);
    void setRepeatMode(MediaPlayer.RepeatMode mode);
    boolean isPlaying();
    void pause();
    void release();
    void resume();

    /**
     * The fields are public and mutable, so callers can assign them directly; for example,
     * AndroidMediaPlayer reads context and notificationMode.
     */
    class PlayerOptions {
        public final Context context;
        public int decodeFlag;
        public int audioFocusFlag;
        public boolean alwaysHoldAudioFocus;
        public @NonNull String name = "default";
        public boolean compatMode = MediaUtils.isCompatMode();
        public boolean legacyMode = false;
        public boolean notificationMode = false;
        public boolean cellularAssistEnabled = true;
        public boolean useHttpFallback = false;
        public boolean enableTrafficStats = false;

        public PlayerOptions(Context context) {
            this.context = context;
            // The decode flag arrives already resolved, because PlayerFlags turns 8 into 2 or 4.
            decodeFlag = PlayerFlags.getDecodeFlag(context);
            audioFocusFlag = PlayerFlags.getDeviceFlags(context);
        }

        public PlayerOptions setDecodeFlag(int decodeFlag) {
            this.decodeFlag = decodeFlag;
            return this;
        }

        public PlayerOptions setAudioFocusFlag(int audioFocusFlag) {
            this.audioFocusFlag = audioFocusFlag;
            return this;
        }

        public PlayerOptions setAlwaysHoldAudioFocus(boolean open) {
            alwaysHoldAudioFocus = open;
            return this;
        }

        public PlayerOptions setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "context=" + context +
                    ", decodeFlag=" + decodeFlagName(decodeFlag) +
                    ", audioFocusFlag=" + audioFocusName(audioFocusFlag) +
                    ", alwaysHoldAudioFocus=" + alwaysHoldAudioFocus +
                    ", name='" + name + '\'' +
                    ", compatMode=" + compatMode +
                    ", isNotificationMode=" + notificationMode +
                    ", cellularAssistEnabled=" + cellularAssistEnabled +
                    ", useHttpFallback=" + useHttpFallback +
                    ", enableTrafficStats=" + enableTrafficStats +
                    '}';
        }

        /**
         * Only the exact values 8, 2 and 4 have names; any other value, including a combination of
         * bits, prints unknown.
         */
        private static String decodeFlagName(int flag) {
            switch (flag) {
                case 8:
                    return "auto";
                case 2:
                    return "hardware";
                case 4:
                    return "software";
            }
            return "unknown";
        }

        /**
         * Only the exact values 32, 64 and 16 have names; any other value prints unknown.
         */
        private static String audioFocusName(int flag) {
            switch (flag) {
                case 32:
                    return "grain";
                case 64:
                    return "grain_may_duck";
                case 16:
                    return "disable";
            }
            return "unknown";
        }
    }
}
