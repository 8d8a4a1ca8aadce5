package killer;

import android.os.Process;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Ends the app's other processes. Each pid is killed once until cleanUp() forgets the pids killed.
 */
public final class ProcessKiller {

    private static final Set<Integer> sKilled = new LinkedHashSet<>();

    private ProcessKiller() {
    }

    public static synchronized void killProcess(int pid) {
        if (sKilled.add(pid)) {
            Process.killProcess(pid);
        }
    }

    /**
     * Called once a kill round is over, so a later round may kill a process that reuses a pid.
     */
    public static synchronized void cleanUp() {
        sKilled.clear();
    }
}
