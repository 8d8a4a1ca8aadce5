package com.solvilix.biz.advert.splash;

import com.solvilix.biz.advert.splash.model.CachedAdvertSplash;

import rx.functions.Func1;

/**
 * Maps the boolean result of SaveSplashImageFunc's file save to a CachedAdvertSplash that points
 * at the saved image path for that advert id, or to null when saving failed, taking context, id
 * and advert from the save function it holds.
 */
class BuildCachedSplashFunc implements Func1<Boolean, CachedAdvertSplash> {
    final SaveSplashImageFunc saveFunc;

    BuildCachedSplashFunc(SaveSplashImageFunc saveFunc) {
        this.saveFunc = saveFunc;
    }

    @Override
    public CachedAdvertSplash call(Boolean aBoolean) {
        if (aBoolean) {
            return new CachedAdvertSplash(saveFunc.splash, SplashAdvertCache.getAdvertImageFile(saveFunc.context, saveFunc.advertId).getAbsolutePath());
        } else {
            return null;
        }
    }
}
