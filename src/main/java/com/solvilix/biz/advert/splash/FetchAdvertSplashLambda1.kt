/*
 * Adapts SplashAdvertCache.fetchTodaySplash into a function object for an Rx flatMap, binding the
 * context and advert id and always passing a 1500 ms timeout.
 */
package com.solvilix.biz.advert.splash

import android.content.Context
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash
import rx.Observable

internal class FetchAdvertSplashLambda1(
    private val ctx: Context,
    private val advertId: String?,
) : (CachedAdvertSplash) -> Observable<out CachedAdvertSplash> {
    override fun invoke(splash: CachedAdvertSplash): Observable<out CachedAdvertSplash> {
        val timeoutMillis = 1500
        return SplashAdvertCache.fetchTodaySplash(ctx, splash, advertId, timeoutMillis)
    }
}
