package com.solvilix.base.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

/**
 * The process-wide application context, for code that is handed none.
 */
public final class AppContext {

    @SuppressLint("StaticFieldLeak")
    private static volatile Application sApplication;

    private AppContext() {
    }

    /**
     * The running Application, as the framework's ActivityThread holds it for this process.
     */
    public static Context getContext() {
        Application app = sApplication;
        if (app == null) {
            try {
                app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no application in this process", e);
            }
            sApplication = app;
        }
        return app;
    }

    public static Context get() {
        return getContext();
    }
}
