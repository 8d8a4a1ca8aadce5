/*
 * Registers a call-state listener with TelephonyManager when Sentry calls register, turning each
 * incoming ring into an INFO breadcrumb on the hub, and close() removes it. The two methods share
 * the telephony manager and listener fields. A null listener means nothing is registered, so
 * close() then does nothing.
 */
package io.sentry.android.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.sentry.Breadcrumb;
import io.sentry.IHub;
import io.sentry.Integration;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

import java.io.Closeable;

/**
 * The app's own phone-state breadcrumb: "Device ringing" when a call comes in, recorded only
 * when the app holds READ_PHONE_STATE. It listens whatever the SDK's system-event flag says.
 */
public final class BayPhoneStateBreadcrumbsIntegration implements Integration, Closeable {

    private final Context context;

    private TelephonyManager telephonyManager;

    private PhoneStateListener listener;

    public BayPhoneStateBreadcrumbsIntegration(Context context) {
        // Holding the application context keeps a registered listener from pinning an activity;
        // the given context is kept only when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void register(final IHub hub, SentryOptions options) {
        // Without the permission nothing is registered and both fields stay null.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return;
        }
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Idle and off-hook states are ignored, and the phone number never goes into the
                // breadcrumb.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    Breadcrumb crumb = new Breadcrumb();
                    crumb.setType("system");
                    crumb.setCategory("device.event");
                    crumb.setData("action", "CALL_STATE_RINGING");
                    crumb.setMessage("Device ringing");
                    crumb.setLevel(SentryLevel.INFO);
                    hub.addBreadcrumb(crumb);
                }
            }
        };
        try {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, "BayPhoneStateBreadcrumbsIntegration failed", e);
            // Clearing the listener after a failed listen makes close() skip unregistering a
            // listener the system never took.
            listener = null;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void close() {
        if (telephonyManager != null && listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
    }
}
