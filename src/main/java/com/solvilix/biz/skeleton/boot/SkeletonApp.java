package com.solvilix.biz.skeleton.boot;

import android.app.Application;
import android.content.Context;

import startup.Initializer;

/**
 * The app's boot frame: a subclass registers its initializers, then {@link #onCreate} runs them.
 */
public abstract class SkeletonApp {

    private final Application mApplication;

    public SkeletonApp(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public void onBaseContextAttached(Context context) {
    }

    public void onCreate() {
        BootLoaderConfig config = new BootLoaderConfig();
        onConfigureBootLoader(mApplication, config);
        for (Initializer initializer : config.getInitializers()) {
            initializer.init(mApplication);
        }
        SkeletonBootHelper.getInstance().attach(mApplication, config);
        onCreated(mApplication);
    }

    protected abstract void onConfigureBootLoader(Application application, BootLoaderConfig bootLoader);

    protected void onCreated(Application application) {
    }
}
