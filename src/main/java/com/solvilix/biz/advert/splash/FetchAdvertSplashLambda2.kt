/*
 * Success callback for the splash fetch that resumes the waiting coroutine with the result,
 * skipping the resume once the continuation is cancelled or already completed.
 */
package com.solvilix.biz.advert.splash

import com.solvilix.biz.advert.splash.model.CachedAdvertSplash
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class FetchAdvertSplashLambda2(
    private val cont: CancellableContinuation<CachedAdvertSplash>,
) : (CachedAdvertSplash) -> Unit {
    override fun invoke(splash: CachedAdvertSplash) {
        if (cont.isActive) {
            cont.resume(splash)
        }
    }
}
