package rom;

import android.content.Context;

import oaid.OaidProvider;

/**
 * Stand-in for the vendor OAID provider (the ROM's identifier service; not served here). This device has
 * no such service: it is not supported and gives no OAID.
 */
public class RomOaidProvider implements OaidProvider {

    private static RomOaidProvider sInstance;

    private RomOaidProvider() {
    }

    public static synchronized RomOaidProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RomOaidProvider();
        }
        return sInstance;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public String getRomOAID() {
        return "";
    }
}
