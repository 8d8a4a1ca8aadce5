/*
 * Static helpers that read decode and audio-focus flags from DeviceCapabilities and test bit
 * masks.
 */
package app.player;

import android.content.Context;

import mc.DeviceCapabilities;

public final class PlayerFlags {
    public static int getDeviceFlags(Context context) {
        return DeviceCapabilities.getAudioFocusFlag(context);
    }

    public static int getDecodeFlag(Context context) {
        int flags = DeviceCapabilities.getDecodeFlag(context);
        // 8 (auto) resolves to 2 (hardware) or 4 (software)
        return DeviceCapabilities.getDecodeFlag(context) == 8 ?
                (DeviceCapabilities.isHardwareDecodeSupported(context) ? 2 : 4) : flags;
    }

    /**
     * True only when every bit of value is set in flags: flags 6 with value 2 gives true, with
     * value 12 gives false, and a value of 0 always passes.
     */
    public static boolean hasFlag(int flags, int value) {
        return (flags & value) == value;
    }
}
