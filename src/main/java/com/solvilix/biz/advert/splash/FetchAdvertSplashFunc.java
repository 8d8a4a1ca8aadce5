/*
 * Turns the current cached splash into today's splash by fetching the remote advert and passing it
 * to CompareRemoteSplashFunc. A 404 is read as no advert today and yields null. Any other fetch
 * error feeds the cached advert's data back into the compare step instead of failing. The whole
 * chain, including any image download, is bounded by timeoutMillis, after which the cached splash
 * is emitted.
 */
package com.solvilix.biz.advert.splash;

import android.content.Context;

import com.solvilix.biz.advert.splash.model.AdvertSplash;
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash;

import app.splash.AdvertSplashRepository;

import rx.functions.Action1;
import rx.functions.Func1;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;

import java.util.concurrent.TimeUnit;

class FetchAdvertSplashFunc implements Func1<CachedAdvertSplash, Observable<CachedAdvertSplash>> {
    final Context context;
    final String advertId;
    final int timeoutMillis;

    FetchAdvertSplashFunc(Context context, String advertId, int timeoutMillis) {
        this.context = context;
        this.advertId = advertId;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Observable<CachedAdvertSplash> call(final CachedAdvertSplash cachedAdvertSplash) {
        return AdvertSplashRepository.getInstance(context).fetchTodayAdvertSplash()
                .onErrorResumeNext(new Func1<Throwable, Observable<? extends AdvertSplash>>() {
                    @Override
                    public Observable<? extends AdvertSplash> call(Throwable throwable) {
                        // A 404 yields null even when a cache exists, so no splash is shown for
                        // the day.
                        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 404) {
                            return Observable.just(null);
                        }
                        SplashAdvertCache.logInfo("fetch today advert splash failed, fallback to today's cache. " + throwable);
                        // Falls back to the cached advert, or to null when there is no cache, so
                        // that the stream keeps going.
                        return Observable.just(cachedAdvertSplash == null ? null : cachedAdvertSplash.getAdvertSplash());
                    }
                })
                .flatMap(new CompareRemoteSplashFunc(this, cachedAdvertSplash))
                // on timeout, fall back to the locally cached splash
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS,
                        Observable.just(cachedAdvertSplash)
                                .doOnNext(new Action1<CachedAdvertSplash>() {
                                    @Override
                                    public void call(CachedAdvertSplash cachedAdvertSplash) {
                                        SplashAdvertCache.logInfo("fetch real advert splash timeout");
                                    }
                                })
                );
    }
}
