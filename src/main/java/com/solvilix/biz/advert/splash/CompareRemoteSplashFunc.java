/*
 * Decides, for the advert returned by the fetch step, whether to reuse the cached splash or to
 * download a new image, taking context and advert id from the FetchAdvertSplashFunc that created
 * it.
 */
package com.solvilix.biz.advert.splash;

import com.solvilix.biz.advert.splash.model.AdvertSplash;
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash;

import rx.functions.Func1;

import rx.Observable;

class CompareRemoteSplashFunc implements Func1<AdvertSplash, Observable<CachedAdvertSplash>> {
    final FetchAdvertSplashFunc fetchFunc;
    final CachedAdvertSplash cachedSplash;

    CompareRemoteSplashFunc(FetchAdvertSplashFunc fetchFunc, CachedAdvertSplash cachedAdvertSplash) {
        this.fetchFunc = fetchFunc;
        this.cachedSplash = cachedAdvertSplash;
    }

    @Override
    public Observable<CachedAdvertSplash> call(AdvertSplash advertSplash) {
        // Null arrives after a 404, or after a failed fetch with no cache; in both cases null is
        // emitted.
        if (advertSplash == null) {
            SplashAdvertCache.logInfo("No remote advert splash");
            return Observable.just(null);
        }

        // A matching cache skips the download; otherwise the new image is fetched and overwrites
        // the file for this advert id.
        if (cachedSplash != null && cachedSplash.isEqual(advertSplash)) {
            SplashAdvertCache.logInfo("Use local cached advert splash");
            return Observable.just(cachedSplash);
        }

        return SplashAdvertCache.fetchRemoteImage(fetchFunc.context, advertSplash, fetchFunc.advertId);
    }
}
