package mc;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * What the device offers the players. Decode flags: 8 auto, 2 hardware, 4 software. Audio focus
 * flags: 32 gain, 64 gain that may duck others, 16 no focus.
 */
public final class DeviceCapabilities {

    public static int getDecodeFlag(Context context) {
        return 8;
    }

    public static int getAudioFocusFlag(Context context) {
        return 32;
    }

    /**
     * True when the device lists a hardware-accelerated audio decoder.
     */
    public static boolean isHardwareDecodeSupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() && info.isHardwareAccelerated()) {
                for (String type : info.getSupportedTypes()) {
                    if (type.startsWith("audio/")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
