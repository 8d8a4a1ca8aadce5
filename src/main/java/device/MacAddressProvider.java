/*
 * Walks the network interfaces, picks the one named wlan0 with case ignored, and formats its
 * hardware address as lower-case two-digit hex bytes joined by colons.
 */
package device;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The wlan0 hardware address, as aa:bb:..; null when the interface or its address is not readable.
 */
public final class MacAddressProvider {

    private MacAddressProvider() {
    }

    public static String get(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) {
                    return null;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02x on a signed byte prints its unsigned low byte, e.g. -1 gives ff and 10
                    // gives 0a, so each part is always two characters.
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // Any exception while listing or reading the interfaces yields null instead of
            // reaching the caller.
            return null;
        }
        // Reached when no interface is named wlan0.
        return null;
    }
}
