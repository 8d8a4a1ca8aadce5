package io.sentry.android.core;

import android.content.Context;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.exception.ExceptionMechanismException;
import io.sentry.protocol.Mechanism;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's crash-report helper, in the SDK package beside the app's Bay* integrations. init() is run by
 * SentryReporter in full (not light) mode and keeps the options; sendUncaught() sends an uncaught throwable
 * the way the SDK's own handler does (unhandled, fatal), grouped by the caller's categories and
 * marked with its extras as tags, then waits for the send.
 */
public final class CrashReportHelper {

    private static final long DEFAULT_FLUSH_MS = 2000L;

    private static volatile SentryAndroidOptions options;

    private CrashReportHelper() {
    }

    public static void init(Context context, SentryAndroidOptions sentryOptions) {
        options = sentryOptions;
    }

    public static void sendUncaught(Throwable throwable, Thread thread, List<String> categories, Map<String, String> extras) {
        Mechanism mechanism = new Mechanism();
        mechanism.setType("UncaughtExceptionHandler");
        mechanism.setHandled(false);
        SentryEvent event = new SentryEvent(new ExceptionMechanismException(mechanism, throwable, thread));
        event.setLevel(SentryLevel.FATAL);
        if (categories != null && !categories.isEmpty()) {
            event.setFingerprints(new ArrayList<>(categories));
        }
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                event.setTag(e.getKey(), e.getValue());
            }
        }
        Sentry.captureEvent(event, new Hint());
        SentryAndroidOptions o = options;
        Sentry.flush(o != null ? o.getFlushTimeoutMillis() : DEFAULT_FLUSH_MS);
    }
}
