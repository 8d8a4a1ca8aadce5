/*
 * Sends an app activation request for an ad channel, keyed by an ouId, and records success in the
 * pref_oppo_activated preference. activate returns early once that flag is set. The flag is
 * written only in onNext, so a failed request leaves it unset and the next call tries again. The
 * request and its callbacks run on the RxJava io scheduler.
 */
package app.activation;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.biz.advert.activation.api.ActivateApi;
import com.solvilix.biz.advert.activation.api.ActivateApiService;

import logging.Logger;
import prefs.PreferenceStore;

import rx.Subscriber;

public class OppoActivator {

    /**
     * Package-visible way to set the activated flag without sending a request.
     */
    static void markActivatedLocally(Context ctx) {
        setActivatedFlag(ctx);
    }

    /** 永久标志：已成功激活，不再重复请求 */
    private static boolean isActivated(Context ctx) {
        // Reads false when the key was never written.
        return PreferenceStore.getBoolean(ctx, "pref_oppo_activated", false);
    }

    private static void setActivatedFlag(Context ctx) {
        PreferenceStore.putBoolean(ctx, "pref_oppo_activated", true);
    }

    public static void activate(Context ctx, String ouId) {
        if (isActivated(ctx)) {
            Logger.info("OppoActivateHelper", "already activated");
            return;
        }
        // The same millisecond timestamp goes into the request body and into the call argument.
        long currentTime = System.currentTimeMillis();
        ActivateApi.OppoRequestData requestData = new ActivateApi.OppoRequestData();
        requestData.ouId = ouId;
        requestData.timestamp = currentTime;
        requestData.pkg = ctx.getPackageName();
        requestData.channel = 1;
        requestData.dataType = 1;
        requestData.type = 2;
        requestData.ascribeType = 0;

        ActivateApiService.getInstance(ctx)
                .trackOppoActivation(currentTime, "application/json", requestData)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Subscriber<JsonElement>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.error("OppoActivateHelper", "activate failed", e);
                    }

                    @Override
                    public void onNext(JsonElement jsonElement) {
                        Logger.info("OppoActivateHelper", "activate success");
                        markActivatedLocally(ctx);
                    }
                });
    }
}
