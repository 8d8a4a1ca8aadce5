/*
 * Registers one receiver for the twelve broadcast actions below when Sentry calls register,
 * turning each broadcast into an INFO breadcrumb of type system, and close() unregisters it. The
 * receiver field links the two calls. It is null before register, after a failed registration and
 * after close, and close() acts only when it is set.
 */
package io.sentry.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import io.sentry.Breadcrumb;
import io.sentry.IHub;
import io.sentry.Integration;
import io.sentry.SentryLevel;
import io.sentry.SentryOptions;

import java.io.Closeable;

/**
 * The app's own system-event breadcrumbs. SentryReporter turns the SDK's off
 * (setEnableSystemEventBreadcrumbs(false)) and adds this one, which always listens and registers
 * its receiver as not exported, as Android 14 requires of apps that target it.
 */
public final class BaySystemEventsBreadcrumbsIntegration implements Integration, Closeable {

    /**
     * Each of these twelve actions yields the same breadcrumb shape; only the action string
     * differs.
     */
    private static final String[] ACTIONS = {
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_AIRPLANE_MODE_CHANGED,
            Intent.ACTION_BATTERY_LOW,
            Intent.ACTION_BATTERY_OKAY,
            Intent.ACTION_POWER_CONNECTED,
            Intent.ACTION_POWER_DISCONNECTED,
            Intent.ACTION_SCREEN_OFF,
            Intent.ACTION_SCREEN_ON,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
            Intent.ACTION_DEVICE_STORAGE_LOW,
            Intent.ACTION_DEVICE_STORAGE_OK,
    };

    private final Context context;

    private BroadcastReceiver receiver;

    public BaySystemEventsBreadcrumbsIntegration(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void register(final IHub hub, SentryOptions options) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Breadcrumb crumb = new Breadcrumb();
                crumb.setType("system");
                crumb.setCategory("device.event");
                // The action is the only data and no message is set, so a screen-off broadcast
                // becomes a crumb whose action is android.intent.action.SCREEN_OFF.
                crumb.setData("action", intent.getAction());
                crumb.setLevel(SentryLevel.INFO);
                hub.addBreadcrumb(crumb);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        try {
            // The registerReceiver overload that takes flags exists from API 33; older releases
            // use the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (Throwable e) {
            options.getLogger().log(SentryLevel.ERROR, "BaySystemEventsBreadcrumbsIntegration failed", e);
            // Nulling the receiver after a failed registration keeps close() from unregistering a
            // receiver the system never took, which would throw.
            receiver = null;
        }
    }

    @Override
    public void close() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
