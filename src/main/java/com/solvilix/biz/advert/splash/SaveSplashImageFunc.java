/*
 * Takes the downloaded image body and has SplashAdvertCache write it and the advert JSON to disk,
 * then maps the save result through BuildCachedSplashFunc. It carries the context, id and advert
 * that BuildCachedSplashFunc reads.
 */
package com.solvilix.biz.advert.splash;

import android.content.Context;

import com.solvilix.biz.advert.splash.model.AdvertSplash;
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash;

import okhttp3.ResponseBody;

import rx.functions.Func1;

import rx.Observable;

class SaveSplashImageFunc implements Func1<ResponseBody, Observable<CachedAdvertSplash>> {
    final Context context;
    final String advertId;
    final AdvertSplash splash;

    SaveSplashImageFunc(Context context, String advertId, AdvertSplash splash) {
        this.context = context;
        this.advertId = advertId;
        this.splash = splash;
    }

    @Override
    public Observable<CachedAdvertSplash> call(ResponseBody responseBody) {
    // The save runs at once, when call() runs on the thread that delivers the body, not lazily on
    // subscription.
    return Observable.just(SplashAdvertCache.saveAdvertToFile(context, advertId, splash, responseBody.byteStream()))
            .map(new BuildCachedSplashFunc(this));
    }
}
