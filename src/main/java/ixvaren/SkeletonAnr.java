/*
 * Turns a caught ANR signal into at most one Anr.Issue per cool-down window. onAnrCaught starts a
 * 5-second timer held in pendingTask. onAnrTraceLogWrote cancels that timer and submits at once;
 * otherwise the timer's completion submits. submitIssue checks the shared lastAnrTime cool-down,
 * then on a computation thread confirms the ANR and hands trace paths, an error and runtime stats
 * to the listener. lastAnrTime and pendingTask are volatile because the caller's thread, the timer
 * thread and the computation thread all read and write them.
 */
package ixvaren;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.solvilix.lib.anr.Anr;
import com.solvilix.lib.anr.ApplicationNotResponding;
import com.solvilix.lib.anr.dumper.AnrDumper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class SkeletonAnr {

    /**
     * 200 seconds; both onAnrCaught and submitIssue compare SystemClock.elapsedRealtime against
     * lastAnrTime with this value.
     */
    private static final long ANR_COOL_DOWN_MS = 200000L;

    /**
     * Chosen by getAnrTimeoutMs when some activity is not paused. It serves as the head-message
     * age threshold and as the time in the fallback error message.
     */
    private static final long NON_BACKGROUND_ANR_TIMEOUT_MS = 2000L;

    /**
     * Used when no activity is resumed, or when that check fails.
     */
    private static final long BACKGROUND_ANR_TIMEOUT_MS = 10000L;

    private final Context context;

    private final Anr.IssueListener listener;

    private final Thread mainThread;

    /**
     * Starts at 0, so reports are suppressed while elapsedRealtime is still below 200000 ms.
     */
    private volatile long lastAnrTime;

    /**
     * Non-null only while the 5-second delay timer is outstanding. It is cleared by the timer's
     * completion or by onAnrTraceLogWrote.
     */
    private volatile Subscription pendingTask;

    public SkeletonAnr(Context context,
                       Anr.IssueListener listener,
                       Thread mainThread) {
        this.context = context;
        this.listener = listener;
        this.mainThread = mainThread;
    }

    /**
     * Prefers the error that AnrDumper supplies natively. Otherwise it builds one for the given
     * thread; for example, time 2000 gives "Application Not Response At Least 2000ms Without Any
     * Reason".
     */
    private static Throwable buildAnrError(long time, Thread thread) {
        Throwable anr = AnrDumper.nativeGetAnrError(time);
        if (anr != null) {
            return anr;
        }
        return new ApplicationNotResponding(new StringBuilder(64)
                .append("Application Not Response At Least ")
                .append(time)
                .append("ms Without Any Reason")
                .toString(), thread);
    }

    /**
     * True only when the system's error-state list holds an entry for this pid and uid whose
     * condition is NOT_RESPONDING.
     */
    private static boolean isProcessNotResponding(Context context) {
        ActivityManager.ProcessErrorStateInfo info = getErrorStateInfo(context);
        return info != null && info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING;
    }

    /**
     * Confirms at once when the native ignore flag is false, or when the main queue's head message
     * is at least time old. Otherwise it polls the system error state five times, sleeping 500,
     * 250, 166, 125 and 100 ms (about 1.1 s in total). Any throwable, such as an interrupt, stops
     * the polling and yields false.
     */
    private static boolean isAnrConfirmed(Context context, long time) {
        if (!AnrDumper.nativeGetIgnoreMyQuitSig()) {
            return true;
        }
        int notBlocked = checkMainThreadBlocked(time);
        if (notBlocked > 0) {
            return true;
        }
        for (int i = 0; i < 5; i++) {
            try {
                if (isProcessNotResponding(context)) {
                    return true;
                }
                Thread.sleep(500 / (1 + i));
            } catch (Throwable e) {
                break;
            }
        }
        return false;
    }

    private static long getAnrTimeoutMs() {
        return hasResumedActivity() ? NON_BACKGROUND_ANR_TIMEOUT_MS : BACKGROUND_ANR_TIMEOUT_MS;
    }

    /**
     * Returns null when the service is missing, the list is null or empty, no entry matches this
     * process, or any exception occurs; exceptions are logged.
     */
    private static ActivityManager.ProcessErrorStateInfo getErrorStateInfo(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            List<ActivityManager.ProcessErrorStateInfo> infoList = am.getProcessesInErrorState();
            if (infoList == null || infoList.isEmpty()) {
                return null;
            }
            int pid = android.os.Process.myPid();
            int uid = android.os.Process.myUid();
            for (ActivityManager.ProcessErrorStateInfo info : infoList) {
                if (info.uid == uid && info.pid == pid) {
                    return info;
                }
            }
            return null;
        } catch (Throwable e) {
            Logger.error("SkeletonAnr", e);
            return null;
        }
    }

    @Nullable
    private static Map<String, String> getRuntimeStats() {
        return Debug.getRuntimeStats();
    }

    private static void log(String str) {
        Logger.info("SkeletonAnrJava", str);
    }

    /**
     * Reads ActivityThread.mActivities by reflection and returns true at the first record whose
     * paused field is false. Any reflection failure returns false, which selects the 10-second
     * timeout.
     */
    @SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
    private static boolean hasResumedActivity() {
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Object thread = atClass.getMethod("currentActivityThread").invoke(null);
            Field mActivities = atClass.getDeclaredField("mActivities");
            mActivities.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) mActivities.get(thread);
            if (map.size() < 1) {
                return false;
            }
            for (Object record : map.values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 when the main queue's head message is due at least timeout ago, 0 when it is more
     * recent, and -1 when the queue is empty or reflection fails.
     */
    private static int checkMainThreadBlocked(long timeout) {
        try {
            MessageQueue queue = Looper.getMainLooper().getQueue();
            Field mMessages = queue.getClass().getDeclaredField("mMessages");
            mMessages.setAccessible(true);
            Message top = (Message) mMessages.get(queue);
            if (top != null) {
                // Example: when = 10000, now = 12500 and timeout = 2000 give 2500 ≥ 2000, which
                // returns 1.
                long when = top.getWhen();
                long now = SystemClock.uptimeMillis();
                // 1 when the head message has waited at least timeout
                return (now - when) < timeout ? 0 : 1;
            }
            return -1;
        } catch (Throwable e) {
            Logger.error("SkeletonAnr", e);
        }
        return -1;
    }

    private void submitIssue() {
        if (listener == null) {
            return;
        }
        // The cool-down is stamped before confirmation, so a check that finds no ANR still blocks
        // reports for the next 200 s.
        long now = SystemClock.elapsedRealtime();
        if (now - lastAnrTime < ANR_COOL_DOWN_MS) {
            return; // cool down
        }
        lastAnrTime = now;
        // All confirmation and collection run on the computation scheduler, off the calling
        // thread, because isAnrConfirmed can sleep for about a second.
        Observable.create(new Observable.OnSubscribe<Anr.Issue>() {
                @Override
                public void call(Subscriber<? super Anr.Issue> subscriber) {
                    try {
                        subscriber.onStart();
                        final long anrTimeout = getAnrTimeoutMs();
                        if (!isAnrConfirmed(context, anrTimeout)) {
                            log("submit anr issue: anr hasn't happen");
                            subscriber.onCompleted();
                            return;
                        }
                        log("collect runtime info");
                        final List<String> traces = new ArrayList<>();
                        // The method trace file comes first and only when writing it succeeds; the
                        // system trace file is always added last.
                        if (Anr.writeMethodTraceLog()) {
                            traces.add(Anr.getMethodTraceFile());
                        }
                        traces.add(Anr.getSystemTraceFile());
                        log("ready to submit");
                        subscriber.onNext(new Anr.Issue(traces, mainThread, buildAnrError(anrTimeout, mainThread), getRuntimeStats()));
                        subscriber.onCompleted();
                    } catch (Throwable e) {
                        subscriber.onError(e);
                    }
                }
            })
            .subscribeOn(Schedulers.computation())
            .subscribe(new Subscriber<Anr.Issue>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Anr.Issue s) {
                    // Runs on the computation thread, not on the main thread.
                    listener.onIssue(s);
                }
            });
    }

    public void onAnrCaught() {
        final long now = SystemClock.elapsedRealtime();
        // Skips scheduling during the cool-down, the same window that submitIssue checks.
        if ((now - lastAnrTime) < ANR_COOL_DOWN_MS) {
            return;
        }
        // A second signal while a timer is pending is ignored, so one ANR yields one delayed
        // submit.
        if (pendingTask != null) {
            log("invalid state, task isn't null when anr caught");
            return;
        }
        log("onAnrCaught, submit issue after x seconds");
        pendingTask = Observable.timer(5L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<Long>() {
                @Override
                public void onCompleted() {
                    log("submit issue from delay task");
                    // Cleared before submitting so that a later onAnrCaught can schedule a new
                    // timer.
                    pendingTask = null;
                    submitIssue();
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Long s) {

                }
            });
    }

    public void onAnrTraceLogWrote() {
        // The field is read once into a local because the timer thread may set it to null
        // concurrently.
        final Subscription task = pendingTask;
        if (task == null) {
            log("onAnrTraceLogWrote, invalid state");
            return;
        }
        log("onAnrTraceLogWrote, cancel previous delay task, because current has more info");
        task.unsubscribe();
        pendingTask = null;
        // A submit here still passes through submitIssue's cool-down check.
        submitIssue();
    }
}
