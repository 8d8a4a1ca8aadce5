/*
 * Keeps the callbacks given at construction and, when the startup init runs, adds each one to the
 * AppForegroundTracker obtained for the Application.
 */
package eventlistener;

import android.app.Application;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import lifecycle.AppForegroundTracker;
import startup.Initializer;

/**
 * Registers foreground/background callbacks with the app's foreground tracker at start.
 */
public class EventListenerInitializer implements Initializer {

    private final List<AppForegroundTracker.ForegroundCallback> mCallbacks;

    public EventListenerInitializer(AppForegroundTracker.ForegroundCallback callback) {
        // singletonList produces an immutable list holding just this callback.
        this(Collections.singletonList(callback));
    }

    public EventListenerInitializer(List<AppForegroundTracker.ForegroundCallback> callbacks) {
        mCallbacks = callbacks;
    }

    @Override
    public void init(Context context) {
        // The cast requires getApplicationContext to return an Application, and the stored list is
        // read here, so changes made to a passed list before init are seen.
        AppForegroundTracker tracker = AppForegroundTracker.get((Application) context.getApplicationContext());
        for (AppForegroundTracker.ForegroundCallback callback : mCallbacks) {
            tracker.addCallback(callback);
        }
    }
}
