/*
 * Consumer passed to the background prefetch; it ignores the downloaded splash.
 */
package com.solvilix.biz.advert.splash

import com.solvilix.biz.advert.splash.model.CachedAdvertSplash

internal object PrepareSplashLambda : (CachedAdvertSplash) -> Unit {
    override fun invoke(splash: CachedAdvertSplash) {
    }
}
