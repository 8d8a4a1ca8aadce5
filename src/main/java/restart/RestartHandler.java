package restart;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.solvilix.kit.BayUtilMisc;

/**
 * Handles a restart command in one process: every process but the one that asked for the restart
 * ends itself, so the app starts again from the asking process with fresh state.
 */
public final class RestartHandler {

    private RestartHandler() {
    }

    public static void handle(Context context, String procNameFrom) {
        if (!TextUtils.equals(procNameFrom, BayUtilMisc.getProcessName(context))) {
            Process.killProcess(Process.myPid());
        }
    }
}
