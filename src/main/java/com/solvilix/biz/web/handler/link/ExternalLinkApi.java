/*
 * Wraps a Retrofit client for the white-list endpoint in a lazily made process-wide instance;
 * getWhiteList hands back the client's Observable unchanged.
 */
package com.solvilix.biz.web.handler.link;

import android.content.Context;

import com.solvilix.base.http.SBClient;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Fetches the external-link white list from the API server.
 */
public class ExternalLinkApi {

    private static volatile ExternalLinkApi instance;

    private final Api api;

    private ExternalLinkApi(Context context) {
        api = SBClient.getInstance(context).getClient().create(Api.class);
    }

    /**
     * Synchronized so concurrent first calls make one instance; only the application context is
     * passed on, so no activity is held.
     */
    public static synchronized ExternalLinkApi getInstance(Context context) {
        if (instance == null) {
            instance = new ExternalLinkApi(context.getApplicationContext());
        }
        return instance;
    }

    public Observable<ExternalLinkWhiteList> getWhiteList() {
        return api.getWhiteList();
    }

    private interface Api {

        @GET("api/v1/app/external_link/white_list/")
        Observable<ExternalLinkWhiteList> getWhiteList();
    }
}
