package io.sentry;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import io.sentry.protocol.SentryTransaction;
import io.sentry.transport.NoOpTransport;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

/**
 * Test hook on a started Sentry (in the SDK package for its client constructor): sends nothing (no-op transport) and keeps every event that the
 * app's own before-send passes, and every transaction.
 */
public class SentryCapture {

    public final List<SentryEvent> events = new ArrayList<>();
    public final List<SentryTransaction> transactions = new ArrayList<>();
    public final List<Hint> hints = new ArrayList<>();

    /**
     * Puts the device offline (network-state permission granted, no active network), so the
     * SDK's transport gate keeps whatever is captured before {@link #install()} from being sent.
     */
    public static void offline(Context context) {
        Application app = (Application) context.getApplicationContext();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        Shadows.shadowOf(cm).setDefaultNetworkActive(false);
    }

    public static SentryCapture install() {
        SentryCapture capture = new SentryCapture();
        IHub hub = Sentry.getCurrentHub();
        SentryOptions options = hub.getOptions();
        final SentryOptions.BeforeSendCallback appHook = options.getBeforeSend();
        options.setBeforeSend((event, hint) -> {
            SentryEvent kept = appHook != null ? appHook.execute(event, hint) : event;
            if (kept != null) {
                synchronized (capture.events) {
                    capture.hints.add(hint);
                    capture.events.add(kept);
                }
            }
            return null;
        });
        options.setBeforeSendTransaction((transaction, hint) -> {
            synchronized (capture.transactions) {
                capture.transactions.add(transaction);
            }
            return null;
        });
        options.setTransportFactory((o, r) -> NoOpTransport.getInstance());
        hub.bindClient(new SentryClient(options));
        return capture;
    }
}
