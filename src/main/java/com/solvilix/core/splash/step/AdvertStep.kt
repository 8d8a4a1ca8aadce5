/*
 * Shows at most one splash overlay. Presenters are asked in list order, and the first that returns
 * Showing is shown on the main thread in the advert container, after which the step ends. If every
 * presenter returns Hidden, nothing is shown. currentAd names that presenter only while it shows,
 * and it is cleared in finally, so failure or cancellation also clears it.
 */
package com.solvilix.core.splash.step

import android.view.ViewGroup
import com.solvilix.core.splash.SplashActivity
import io.sentry.Sentry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.overlay.FixedActivityProvider
import app.overlay.Outcome
import app.overlay.Overlay
import app.overlay.OverlayPresenter
import res.Ids

/** 依次尝试各广告，直到有一个要显示 */
class AdvertStep(
    private val activity: SplashActivity,
    private val ads: List<OverlayPresenter>,
) {
    @Volatile
    var currentAd: OverlayPresenter? = null
        private set

    suspend fun run() {
        if (ads.isEmpty()) return
        val layer = activity.findViewById<android.view.ViewGroup>(Ids.layout_advert_container)
        val provider = FixedActivityProvider(activity)
        for (ad in ads) {
            val overlay = try {
                ad.present(provider)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation stops the step; any other error goes to
                // Sentry and counts as Hidden, moving on to the next presenter.
                throw e
            } catch (e: Throwable) {
                Sentry.captureException(e)
                Overlay.Hidden
            }
            if (overlay is Overlay.Showing) {
                // 仅当广告确实要显示时才跑 show；Hidden 直接试下一个广告
                currentAd = ad
                try {
                    // show 在主线程执行
                    val outcome = withContext(Dispatchers.Main) { overlay.show(layer) }
                    if (outcome == Outcome.Cancelled) {
                        // After a Cancelled outcome, suspends in awaitResumed before the step
                        // returns.
                        activity.awaitResumed()
                    }
                } finally {
                    currentAd = null
                }
                return
            }
        }
        // 全部 Hidden：不持有任何 presenter
    }
}
