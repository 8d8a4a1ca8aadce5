package com.solvilix.biz.market.api;

import android.content.Context;

import androidx.annotation.Keep;

import com.solvilix.base.http.SBClient;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * Asks the server for the store link of an app on channels whose store wants a signed link
 * (xiaomi): the package to show, the package that sends the user, and the link type.
 */
public final class MarketApiRepository {

    interface Api {
        @GET("api/v3/market/url")
        Observable<MarketUrl> fetchMarketUrl(@Query("package_name") String packageName,
                                             @Query("source_package_name") String sourcePackageName,
                                             @Query("type") String type);
    }

    @Keep
    static final class MarketUrl {
        String url;
    }

    private static MarketApiRepository instance;

    private final Api api;

    private MarketApiRepository(Api api) {
        this.api = api;
    }

    public static synchronized MarketApiRepository getInstance(Context context) {
        if (instance == null) {
            instance = new MarketApiRepository(SBClient.getInstanceV3(context).getClient().create(Api.class));
        }
        return instance;
    }

    public Observable<String> fetchMarketUrl(String packageName, String sourcePackageName, String type) {
        return api.fetchMarketUrl(packageName, sourcePackageName, type).map(result -> result.url);
    }
}
