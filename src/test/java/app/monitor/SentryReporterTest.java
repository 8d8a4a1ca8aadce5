/*
 * Exercises the static reporter facade against the Sentry SDK with no network.
 * SentryCapture.offline prepares the context before the builder starts the SDK, and install
 * afterwards returns a recorder whose events list fills in capture order. Each test starts with a
 * user id, then checks what reaches the SDK for messages, uncaught crashes and sample rates, and
 * what close changes. tearDown closes the SDK so the next test gets a fresh hub.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.sentry.SentryCapture;

import androidx.test.core.app.ApplicationProvider;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SentryReporterTest {

    private static final String DSN = "https://YOUR_SENTRY_KEY@sentry.example/304";

    @After
    public void tearDown() {
        // Sentry keeps global hub state, so closing it after each test keeps one test's options
        // and user out of the next.
        Sentry.close();
    }

    private SentryCapture start(String userId) {
        Context context = ApplicationProvider.getApplicationContext();
        // offline is called before the builder starts the SDK and install after it, and this
        // helper keeps that order for every test.
        SentryCapture.offline(context);
        new SentryReporter.ReporterBuilder(context)
                .setEnvironment("stable64")
                .setDsn(DSN)
                .setUserId(userId)
                .setTracesSampleRate(0.1)
                .setProfilesSampleRate(0.1)
                .start();
        return SentryCapture.install();
    }

    @Test
    public void capturedMessageAndUncaughtReachBeforeSendWithUser() {
        SentryCapture capture = start("u42");

        SentryReporter.captureMessage("pay failed", null, Collections.singletonMap("page", "cart"), "pay");
        SentryReporter.reportUncaught(new IllegalStateException("boom"), Thread.currentThread(),
                Arrays.asList("web", "bridge"), Collections.singletonMap("handler", "device"));

        // Events arrive in capture order: the message at index 0, the uncaught crash at index 1.
        assertEquals(2, capture.events.size());
        SentryEvent message = capture.events.get(0);
        assertEquals("pay failed", message.getMessage().getMessage());
        assertEquals("u42", message.getUser().getId());
        assertEquals("pay", message.getTag("business_line"));
        assertEquals("cart", message.getTag("page"));
        // the reporter's tag providers ran in its before-send
        assertTrue(message.getTags().containsKey("model"));

        SentryEvent crash = capture.events.get(1);
        assertEquals(SentryLevel.FATAL, crash.getLevel());
        assertEquals("boom", crash.getThrowable().getMessage());
        assertEquals(Arrays.asList("web", "bridge"), crash.getFingerprints());
        assertEquals("u42", crash.getUser().getId());
        // The 0.1 passed to setProfilesSampleRate is read back from the live hub's options.
        assertEquals(Double.valueOf(0.1), Sentry.getCurrentHub().getOptions().getProfilesSampleRate());
    }

    @Test
    public void debugEventsAreDroppedAndCloseClearsUser() {
        SentryCapture capture = start("u42");
        // close runs before both captures, so neither event is sent with the earlier user set.
        SentryReporter.close();

        new reporting.EventBuilder().message("trace").level(SentryLevel.DEBUG).capture();
        SentryReporter.captureSimpleMessage("after logout");

        // Two captures give one event: the DEBUG-level event is dropped and only the simple
        // message remains.
        assertEquals(1, capture.events.size());
        // the SDK fills in its own installation id once no user is set
        io.sentry.protocol.User user = capture.events.get(0).getUser();
        assertNotEquals("u42", user == null ? null : user.getId());
    }
}
