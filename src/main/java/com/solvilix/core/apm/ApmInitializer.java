package com.solvilix.core.apm;

import android.content.Context;

import startup.Initializer;

/**
 * Loads the last cached Sentry config, so the API timing listener samples at its rates from the
 * first call on.
 */
public class ApmInitializer implements Initializer {

    @Override
    public void init(Context context) {
        SentryConfigManager.getInstance().init(context);
    }
}
