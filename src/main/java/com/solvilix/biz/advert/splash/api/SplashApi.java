package com.solvilix.biz.advert.splash.api;

import com.solvilix.biz.advert.splash.model.AdvertSplash;

import retrofit2.http.GET;
import rx.Observable;

/**
 * Today's own splash advert; 404 when there is none today.
 */
public interface SplashApi {
    @GET("goods/api/v1/adverts/splash/today")
    Observable<AdvertSplash> fetchTodayAdvertSplash();
}
