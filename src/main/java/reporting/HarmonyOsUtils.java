/*
 * Detects the device's OS brand and version properties by reflection, so the code runs on any
 * Android build. Each lookup returns false or an empty string when the class, method or call
 * fails.
 */
package reporting;

import java.lang.reflect.Method;

/**
 * Tells whether the device runs HarmonyOS, read through the system's build-ex class.
 */
public class HarmonyOsUtils {

    public static boolean isHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildEx.getMethod("getOsBrand").invoke(buildEx);
            // Any missing value becomes the text "null", which fails this test.
            return "harmony".equalsIgnoreCase(String.valueOf(osBrand));
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getHarmonyInfo() {
        return "version=" + systemProperty("hw_sc.build.platform.version")
                + ", api=" + systemProperty("hw_sc.build.os.apiversion");
    }

    /**
     * Reads a system property through the hidden class by reflection; any error yields an empty
     * string, so getHarmonyInfo still returns its full "version=…, api=…" layout.
     */
    private static String systemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            return (String) get.invoke(props, key);
        } catch (Throwable e) {
            return "";
        }
    }
}
