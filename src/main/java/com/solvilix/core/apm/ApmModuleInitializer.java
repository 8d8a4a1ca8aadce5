package com.solvilix.core.apm;

import android.content.Context;

import com.solvilix.lib.anr.Anr;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.monitor.SentryReporter;
import kotlin.Pair;
import logging.Logger;

/**
 * Starts the APM module once privacy is accepted: every Sentry event carries the build flavor,
 * and confirmed ANRs go to Sentry with their trace files.
 */
public class ApmModuleInitializer implements startup.Initializer {

    private static final String TAG = "ApmModuleInitializer";

    private final String flavor;

    private final boolean debug;

    public ApmModuleInitializer(String flavor, boolean debug) {
        this.flavor = flavor;
        this.debug = debug;
    }

    @Override
    public void initWhenPrivacyAccepted(Context context) {
        final List<Pair<String, String>> flavorTag = Collections.singletonList(new Pair<>("flavor", flavor));
        SentryReporter.addProcessor(() -> flavorTag);
        Anr.start(context, issue -> {
            if (debug) {
                Logger.debug(TAG, "anr: " + issue.getError());
            }
            List<String> traces = issue.getTraces();
            File[] files = new File[traces.size()];
            for (int i = 0; i < files.length; i++) {
                files[i] = new File(traces.get(i));
            }
            SentryReporter.captureErrorWithFiles(issue.getError(), files);
        });
    }
}
