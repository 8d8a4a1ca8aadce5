/*
 * Lazily built singleton that wraps the ActivateApi client made from SBClient's V3 client and
 * returns its activation-tracking Observables of raw JSON. Most track methods pass their arguments
 * straight through, while the Honer one also adds the current time.
 */
package com.solvilix.biz.advert.activation.api;

import android.content.Context;

import com.google.gson.JsonElement;
import com.solvilix.base.http.SBClient;

import rx.Observable;

public class ActivateApiService {
    private ActivateApi api;

    private static ActivateApiService instance = null;

    /**
     * Synchronized so that concurrent first calls build only one instance; the context is used
     * only on that first call and is ignored after it.
     */
    public static synchronized ActivateApiService getInstance(Context ctx) {
        if (instance == null) {
            instance = new ActivateApiService(SBClient.getInstanceV3(ctx).getClient().create(ActivateApi.class));
        }
        return instance;
    }

    private ActivateApiService(ActivateApi api) {
        this.api = api;
    }

    public Observable<JsonElement> trackHonerActivation(String clickId, String email, int keyword) {
        // Wall-clock milliseconds since the epoch, sent as the last request argument.
        long now = System.currentTimeMillis();
        return api.activateHonerTrack(clickId, email, keyword, now);
    }

    public Observable<JsonElement> trackHuaweiActivation(ActivateApi.HuaweiRequestData data) {
        return api.activateHuaweiTrack(data);
    }

    public Observable<JsonElement> trackOppoActivation(long pkgVersionCode, String xSign, ActivateApi.OppoRequestData data) {
        return api.activateOppoTrack(pkgVersionCode, xSign, data);
    }

    public Observable<JsonElement> trackXiaomiActivation(String email, int userId,
            String imei, String oaid, String androidId,
            String mac, String model, String osVersion, long osApi, int appPackageName) {
        return api.activateXiaomiTrack(email, userId, imei, oaid, androidId, mac, model, osVersion, osApi, appPackageName);
    }

    public Observable<JsonElement> trackVivoActivation(long pkgVersionCode, String xSign, ActivateApi.VivoUploadBody data) {
        return api.activateVivoTrack(pkgVersionCode, xSign, data);
    }
}
