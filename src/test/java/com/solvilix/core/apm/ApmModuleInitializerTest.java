/*
 * Checks that after the APM module starts, a main thread that stays blocked is reported to Sentry
 * as an ApplicationNotResponding event with a system trace attached. Sentry is started offline
 * through SentryReporter with tracing sampled at zero, and a capture is installed to collect
 * events and hints. The clock is moved past the reporter's cool-down, and only then is the
 * initializer run with the stable64 flavor. The test thread then sleeps instead of running the
 * main looper, and that is what leaves the main thread looking blocked.
 */
package com.solvilix.core.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import app.monitor.SentryReporter;

import com.solvilix.lib.anr.ApplicationNotResponding;

import io.sentry.Attachment;
import io.sentry.Sentry;
import io.sentry.SentryCapture;
import io.sentry.SentryEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ApmModuleInitializerTest {

    @After
    public void tearDown() {
        // Closes the Sentry SDK after each test so the next test can start it again from scratch.
        Sentry.close();
    }

    @Test
    public void blockedMainThreadIsReportedAsAnrWithTrace() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        SentryCapture.offline(context);
        new SentryReporter.ReporterBuilder(context)
                .setDsn("https://YOUR_SENTRY_KEY@sentry.example/304")
                .setTracesSampleRate(0.0)
                .start();
        SentryCapture capture = SentryCapture.install();

        // past the reporter's 200 s cool-down from boot
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        new ApmModuleInitializer("stable64", false).initWhenPrivacyAccepted(context);
        // the main looper is not run while the test sleeps: the watchdog finds it blocked (5 s),
        // and the issue is submitted 5 s later with no native trace to wait for
        for (int i = 0; i < 150 && capture.events.isEmpty(); i++) {
            Thread.sleep(100);
        }

        assertEquals(1, capture.events.size());
        SentryEvent event = capture.events.get(0);
        assertTrue(event.getThrowable() instanceof ApplicationNotResponding);
        // The 10000 ms in the message is the 5 s until the block is found plus the 5 s wait before
        // submitting.
        assertEquals("Application Not Response At Least 10000ms Without Any Reason",
                event.getThrowable().getMessage());
        // The flavor passed to the initializer comes back as the event's flavor tag.
        assertEquals("stable64", event.getTag("flavor"));
        // The trace travels as the first attachment on the first capture's hint, not on the event
        // itself.
        Attachment trace = capture.hints.get(0).getAttachments().get(0);
        assertEquals("system_trace.txt", trace.getFilename());
    }
}
