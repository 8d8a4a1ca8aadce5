package device;

import oaid.OaidInitializer;

/**
 * The id the ad channels know this device by: its OAID, empty while there is none.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getDeviceId() {
        String oaid = OaidInitializer.getOaid();
        return oaid == null ? "" : oaid;
    }
}
