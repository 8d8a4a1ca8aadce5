package app.device;

import android.os.Build;

/**
 * Which vendor's system the device runs, read from the build's manufacturer and brand.
 */
public final class RomChecker {

    private RomChecker() {
    }

    /**
     * Huawei's EMUI/HarmonyOS devices report HUAWEI as manufacturer or brand (Honor phones made
     * by Huawei too).
     */
    public static boolean isHuaweiRom() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER)
                || "huawei".equalsIgnoreCase(Build.BRAND);
    }
}
