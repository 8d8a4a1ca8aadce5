/*
 * Provides the main-thread Scheduler: the RxAndroid plugin hook's override if one is set,
 * otherwise one shared HandlerScheduler on the main looper.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;

public final class MainSchedulers {

    /**
     * A {@link Scheduler} which executes actions on the Android UI thread.
     */
    public static Scheduler get() {
        Scheduler scheduler = RxAndroidPlugins.getInstance().getSchedulersHook().getMainThreadScheduler();
        return scheduler == null ? MainSchedulerHolder.instance : scheduler;
    }

    /**
     * The holder class delays creating the main-looper scheduler until first use, and the JVM runs
     * its initialiser only once.
     */
    private static class MainSchedulerHolder {
        static final Scheduler instance = new HandlerScheduler(new Handler(Looper.getMainLooper()));
    }
}
