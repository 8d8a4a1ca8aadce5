package com.solvilix.lib.anr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solvilix.lib.anr.dumper.AnrDumper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ixvaren.SkeletonAnr;
import logging.Logger;

/**
 * ANR reporting: {@link #start} hands suspected ANRs to a {@link SkeletonAnr}, which confirms
 * them and gives each confirmed one to the listener as an {@link Issue}. The native dumper
 * catches the system's quit signal; where it does not load, a watchdog thread stands in: it
 * posts a tick to the main thread and takes a tick not run within 5 s for a suspected ANR.
 */
public final class Anr {

    private static final long WATCHDOG_TIMEOUT_MS = 5000L;

    private static final long WATCHDOG_INTERVAL_MS = 500L;

    private static File traceDir;

    private static Thread watchdog;

    private Anr() {
    }

    public interface IssueListener {
        void onIssue(Issue issue);
    }

    public static class Issue {
        private final List<String> traces;
        private final Thread thread;
        private final Throwable error;
        private final Map<String, String> runtimeStats;

        public Issue(List<String> traces, Thread thread, Throwable error, Map<String, String> runtimeStats) {
            this.traces = traces;
            this.thread = thread;
            this.error = error;
            this.runtimeStats = runtimeStats;
        }

        public List<String> getTraces() {
            return traces;
        }

        public Thread getThread() {
            return thread;
        }

        public Throwable getError() {
            return error;
        }

        public Map<String, String> getRuntimeStats() {
            return runtimeStats;
        }
    }

    public static synchronized SkeletonAnr start(Context context, IssueListener listener) {
        traceDir = new File(context.getCacheDir(), "anr");
        SkeletonAnr anr = new SkeletonAnr(context.getApplicationContext(), listener, Looper.getMainLooper().getThread());
        if (!AnrDumper.load() && watchdog == null) {
            watchdog = new Thread(() -> watch(anr), "anr-watchdog");
            watchdog.setDaemon(true);
            watchdog.start();
        }
        return anr;
    }

    private static void watch(SkeletonAnr anr) {
        Handler main = new Handler(Looper.getMainLooper());
        while (!Thread.currentThread().isInterrupted()) {
            final long[] ran = {0L};
            long posted = SystemClock.uptimeMillis();
            main.post(() -> ran[0] = SystemClock.uptimeMillis());
            try {
                Thread.sleep(WATCHDOG_TIMEOUT_MS);
                if (ran[0] == 0L) {
                    Logger.info("Anr", "main thread blocked for " + (SystemClock.uptimeMillis() - posted) + "ms");
                    anr.onAnrCaught();
                }
                Thread.sleep(WATCHDOG_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A method trace needs the native dumper; without it none is written.
     */
    public static boolean writeMethodTraceLog() {
        return AnrDumper.isLoaded() && new File(getMethodTraceFile()).isFile();
    }

    public static String getMethodTraceFile() {
        return new File(traceDir(), "method_trace.txt").getPath();
    }

    /**
     * The system trace: the native dumper's copy when it wrote one, else every thread's stack
     * written now.
     */
    public static String getSystemTraceFile() {
        File file = new File(traceDir(), "system_trace.txt");
        if (!AnrDumper.isLoaded()) {
            dumpAllStacks(file);
        }
        return file.getPath();
    }

    private static File traceDir() {
        File dir = traceDir != null ? traceDir : new File(System.getProperty("java.io.tmpdir"), "anr");
        dir.mkdirs();
        return dir;
    }

    private static void dumpAllStacks(File file) {
        try (FileWriter out = new FileWriter(file)) {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                out.write("\"" + e.getKey().getName() + "\" state=" + e.getKey().getState() + "\n");
                for (StackTraceElement frame : e.getValue()) {
                    out.write("    at " + frame + "\n");
                }
                out.write("\n");
            }
        } catch (IOException e) {
            Logger.error("Anr", e);
        }
    }
}
