package com.solvilix.biz.skeleton.boot;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import startup.Initializer;

/**
 * The ordered list of initializers an app registers in {@link SkeletonApp#onConfigureBootLoader}.
 */
public class BootLoaderConfig {

    private final List<Initializer> mInitializers = new ArrayList<>();

    public BootLoaderConfig add(Initializer initializer) {
        mInitializers.add(initializer);
        return this;
    }

    List<Initializer> getInitializers() {
        return Collections.unmodifiableList(mInitializers);
    }

    /**
     * Hands the device's OAID to every initializer, in order.
     */
    public void applyOaid(Application application, String oaid) {
        for (Initializer initializer : mInitializers) {
            initializer.initWhenOAIDReady(application, oaid);
        }
    }
}
