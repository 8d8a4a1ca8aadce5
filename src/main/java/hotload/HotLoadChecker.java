package hotload;

import android.app.Activity;

import hotpatch.HotLoadUtils;

/**
 * Whether this start must first restart the app to apply a patch installed since the last start.
 */
public final class HotLoadChecker {

    private HotLoadChecker() {
    }

    public static boolean needHotLoad(Activity activity) {
        return HotLoadUtils.getInstalledPatch(activity) != null;
    }
}
