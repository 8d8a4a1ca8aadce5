package buildinfo;

import android.content.pm.ApplicationInfo;

import com.solvilix.base.android.AppContext;

/**
 * What kind of build is running.
 */
public final class BuildInfo {

    private BuildInfo() {
    }

    /**
     * True for a debug build: the application is marked debuggable, as debug builds are.
     */
    public static boolean isDebug() {
        return (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
