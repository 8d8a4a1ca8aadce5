package host;

import android.app.Application;

import com.tencent.tinker.lib.tinker.TinkerInstaller;

/**
 * Boot decisions of the hot-load host.
 */
public final class HostUtil {

    private HostUtil() {
    }

    /**
     * True when a loaded patch runs this process: the patch brings its own start, so the app's
     * boot is skipped and the restart-to-patch screen is not needed.
     */
    public static boolean shouldSkipBoot(Application application) {
        return TinkerInstaller.isTinkerLoaded(application);
    }
}
