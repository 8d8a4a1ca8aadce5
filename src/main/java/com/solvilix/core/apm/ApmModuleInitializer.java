/*
 * Wires three reporters once privacy is accepted, using the flavor and debug flag passed in. A
 * Sentry processor adds the flavor tag. The ANR listener turns each issue's trace paths into files
 * and sends them with the error. The blank-page callback sends both of its result shapes through
 * reportBlank.
 */
package com.solvilix.core.apm;

import android.content.Context;

import com.solvilix.biz.web.handler.DefaultWebViewListener;
import com.solvilix.core.apm.webview.blankchecker.BlankCheckListener;
import com.solvilix.core.apm.webview.blankchecker.BlankCheckResult;
import com.solvilix.lib.anr.Anr;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.monitor.SentryReporter;
import kotlin.Pair;
import logging.Logger;

/**
 * Starts the APM module once privacy is accepted: every Sentry event carries the build flavor,
 * confirmed ANRs go to Sentry with their trace files, and every web page gets the blank-page
 * checker, whose blank pages go to Sentry too.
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
        // Built once and returned by the processor lambda on every call, so each event gets the
        // same one-entry list.
        final List<Pair<String, String>> flavorTag = Collections.singletonList(new Pair<>("flavor", flavor));
        SentryReporter.addProcessor(() -> flavorTag);
        // Debug builds also log each issue's error before sending it.
        Anr.start(context, issue -> {
            if (debug) {
                Logger.debug(TAG, "anr: " + issue.getError());
            }
            List<String> traces = issue.getTraces();
            // Trace paths become File objects in the same order; an empty trace list sends the
            // error with no files.
            File[] files = new File[traces.size()];
            for (int i = 0; i < files.length; i++) {
                files[i] = new File(traces.get(i));
            }
            SentryReporter.captureErrorWithFiles(issue.getError(), files);
        });
        DefaultWebViewListener.registerListener(BlankCheckListener.class);
        BlankCheckListener.setCallback(new BlankCheckListener.DetailedCallback() {
            @Override
            public void onDetailedResult(String version, BlankCheckResult result) {
                reportBlank(version, result.getUrl(), result.toString());
            }

            // This shape carries no result object, so the three strings are joined with "; "; a
            // null field shows up as the text null.
            @Override
            public void onResult(String version, String url, String blankUrlError, String consoleError, String renderGoneReason) {
                reportBlank(version, url, blankUrlError + "; " + consoleError + "; " + renderGoneReason);
            }
        });
    }

    /**
     * Every blank page goes out with the same message text. url and detail ride as extras and the
     * checker version in a one-entry map, so events differ only in those values.
     */
    private static void reportBlank(String version, String url, String detail) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("url", url);
        extra.put("detail", detail);
        SentryReporter.captureMessage("webview blank page", extra,
                Collections.singletonMap("blank_check_version", version), "webview");
    }
}
