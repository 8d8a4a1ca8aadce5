package com.solvilix.biz.hotload.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The host Application: it builds the delegate named by class name and hands it the app's start, so
 * that the delegate's code can be replaced by a hot-load patch.
 */
public class HotLoadApplication extends Application {

    private final String mDelegateClassName;
    private HotLoadApplicationDelegate mDelegate;

    protected HotLoadApplication(String applicationDelegateClassName) {
        mDelegateClassName = applicationDelegateClassName;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mDelegate = createDelegate();
        mDelegate.onBaseContextAttached(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDelegate.onCreate();
    }

    private HotLoadApplicationDelegate createDelegate() {
        try {
            return (HotLoadApplicationDelegate) Class.forName(mDelegateClassName, false, getClassLoader())
                    .getConstructor(Application.class, int.class, boolean.class, long.class, long.class, Intent.class)
                    .newInstance(this, 0, false, 0L, 0L, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("create application delegate failed: " + mDelegateClassName, e);
        }
    }
}
