/*
 * Reports activation, registration and payment events for an ad channel through
 * ActivateApiService, all routed through sendActivation. activate and register first read a
 * persisted flag from ActivationStore and return early when it is already set. The flag is written
 * only after the request emits a response, so a failed request leaves it unset and a later call
 * sends again. reportPayment has no flag and sends on every call. Requests and their callbacks run
 * on the RxJava io scheduler.
 */
package app.activation;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.solvilix.biz.advert.activation.api.ActivateApiService;

import logging.Logger;
import tracking.EventTracker;

import rx.Subscriber;

public class HonorActivator {

    /**
     * flagKey and umEvent are optional; a null or empty value skips persisting a flag or sending a
     * tracking event on success.
     */
    private static void sendActivation(Context ctx, String callback, int eventType,
                                      String actionName, @Nullable String flagKey,
                                      @Nullable String umEvent) {
        // The user agent is read from the JVM http.agent system property and can be null.
        String ua = System.getProperty("http.agent");
        ActivateApiService.getInstance(ctx).trackHonerActivation(callback, ua, eventType)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("HonorActivateHelper", actionName + " failed", e);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        Logger.info("HonorActivateHelper", actionName + " success");
                        if (!TextUtils.isEmpty(flagKey)) {
                            ActivationStore.markActivated(ctx, flagKey);
                        }
                        if (!TextUtils.isEmpty(umEvent)) {
                            EventTracker.getInstance().event(umEvent).send();
                        }
                    }
                });
    }

    /**
     * Event type 10001; success sets pref_honor_activated and sends the install tracking event.
     */
    public static void activate(Context ctx, String callback) {
        if (!ActivationStore.isNotActivated(ctx, "pref_honor_activated")) {
            Logger.info("HonorActivateHelper", "already activated");
            return;
        }
        sendActivation(ctx, callback, 10001, "activate",
                "pref_honor_activated", "Market_AppInstallFromHonorAd");
    }

    public static void reportPayment(Context ctx, String callback) {
        // Event type 10004 with no flag or tracking event, so every call sends a request.
        sendActivation(ctx, callback, 10004, "pay", null, null);
    }

    public static void register(Context ctx, String callback) {
        if (!ActivationStore.isNotActivated(ctx, "pref_honor_registered")) {
            Logger.info("HonorActivateHelper", "already registered");
            return;
        }
        // Event type 10002; success sets pref_honor_registered and sends no tracking event.
        sendActivation(ctx, callback, 10002, "register", "pref_honor_registered", null);
    }
}
