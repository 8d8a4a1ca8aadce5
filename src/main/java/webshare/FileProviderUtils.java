package webshare;

import android.content.Context;

/**
 * The authority of the FileProvider that hands shared images (cache folder) to other apps.
 */
public final class FileProviderUtils {

    private FileProviderUtils() {
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".share.fileprovider";
    }
}
