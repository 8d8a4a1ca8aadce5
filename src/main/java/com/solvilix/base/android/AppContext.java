package com.solvilix.base.android;

import android.app.Application;
import android.content.Context;

/**
 * The process-wide application context, for code that is handed none.
 */
public final class AppContext {

    private AppContext() {
    }

    /**
     * The running Application, as the framework's ActivityThread holds it for this process (null
     * before it is made). Asked on each call, so no thread can keep an earlier one.
     */
    public static Context getContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application in this process", e);
        }
    }

    public static Context get() {
        return getContext();
    }
}
