package com.solvilix.biz.skeleton.boot;

import android.app.Application;
import android.content.Context;

import event.ListenerRegistry;
import events.PrivacyAcceptedEvent;
import prefs.PreferenceStore;
import startup.Initializer;

/**
 * Remembers the user's privacy agreement and runs the privacy-gated part of the boot once it is given.
 */
public class SkeletonBootHelper {

    private static final String KEY_PRIVACY_ACCEPTED = "skeleton_privacy_accepted";
    private static final SkeletonBootHelper INSTANCE = new SkeletonBootHelper();

    private BootLoaderConfig mConfig;
    private boolean mPrivacyInitDone;

    public static SkeletonBootHelper getInstance() {
        return INSTANCE;
    }

    public static boolean isPrivacyAccepted(Context context) {
        return PreferenceStore.getBoolean(context, KEY_PRIVACY_ACCEPTED, false);
    }

    synchronized void attach(Application application, BootLoaderConfig config) {
        mConfig = config;
        mPrivacyInitDone = false;
        if (isPrivacyAccepted(application)) {
            runPrivacyAccepted(application);
        }
    }

    /**
     * Called on the user's first privacy agreement: records it and runs initWhenPrivacyAccepted of
     * every initializer, once.
     */
    public synchronized void init(Application application) {
        PreferenceStore.putBoolean(application, KEY_PRIVACY_ACCEPTED, true);
        if (mConfig != null) {
            runPrivacyAccepted(application);
        }
    }

    private void runPrivacyAccepted(Application application) {
        if (mPrivacyInitDone) {
            return;
        }
        mPrivacyInitDone = true;
        for (Initializer initializer : mConfig.getInitializers()) {
            initializer.initWhenPrivacyAccepted(application);
        }
        ListenerRegistry.post(new PrivacyAcceptedEvent());
    }
}
