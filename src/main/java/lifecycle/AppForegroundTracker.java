/*
 * Counts started activities through the application's lifecycle callbacks and notifies every added
 * callback when the count goes from 0 to 1 and from 1 to 0. One instance per process registers
 * itself on the first get. Only the start and stop callbacks do any work.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its callbacks when the app's first activity starts (foreground) and its last one stops (background).
 */
public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundCallback {
        void onForeground(@Nullable Activity activity);

        void onBackground();
    }

    private static AppForegroundTracker sInstance;

    private final List<ForegroundCallback> mCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Counts activities that have started but not stopped. For example, A starts (1, foreground),
     * B starts (2), A stops (1), then B stops (0, background).
     */
    private int mStarted;

    /**
     * The application is used only on the first call, when the instance is registered; later
     * arguments are ignored.
     */
    public static synchronized AppForegroundTracker get(Application application) {
        if (sInstance == null) {
            sInstance = new AppForegroundTracker();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public void addCallback(ForegroundCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (mStarted++ == 0) {
            for (ForegroundCallback callback : mCallbacks) {
                callback.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative when an activity that started before
        // registration stops.
        if (mStarted > 0 && --mStarted == 0) {
            for (ForegroundCallback callback : mCallbacks) {
                callback.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
