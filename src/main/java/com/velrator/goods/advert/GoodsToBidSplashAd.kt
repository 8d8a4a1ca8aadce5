/*
 * Shows a splash ad as one overlay step, but only when the ad SDK is initialized. present loads
 * the ad on the main thread and waits up to LOAD_TIMEOUT_MS. Unless the ad loaded and is ready, it
 * answers Hidden; otherwise it returns a Showing block that shows the ad and suspends until the
 * close callback completes the deferred. closed is set from a successful load until that block
 * ends, and the back-key handlers test it.
 */
package com.velrator.goods.advert

import android.content.Intent
import android.view.KeyEvent
import android.view.ViewGroup
import app.overlay.ActivityEvents
import app.overlay.ActivityProvider
import app.overlay.Outcome
import app.overlay.Overlay
import app.overlay.OverlayPresenter
import com.velrator.goods.boot.AdSdkInitializer
import com.windmill.sdk.WindMillError
import com.windmill.sdk.models.AdInfo
import com.windmill.sdk.splash.WMSplashAd
import com.windmill.sdk.splash.WMSplashAdListener
import com.windmill.sdk.splash.WMSplashAdRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 开屏广告：广告 SDK 已初始化时加载开屏，加载成功才显示；
 * 未初始化 / 加载失败 / 超时均为 Hidden，开屏直接往下走。
 * 显示后等广告关闭（跳过或播完）；点过广告则返回 Cancelled，开屏等回到前台再继续。
 */
class GoodsToBidSplashAd : OverlayPresenter, ActivityEvents {

    private var splashAd: WMSplashAd? = null
    private var closed: CompletableDeferred<Outcome>? = null
    /**
     * Set by the click callback and never cleared on this instance; it decides whether closing
     * counts as Cancelled or Confirmed.
     */
    private var clicked = false

    override suspend fun present(activityProvider: ActivityProvider): Overlay {
        if (!AdSdkInitializer.sdkInitialized) return Overlay.Hidden
        // complete only takes the first result, so a callback arriving after the timeout changes
        // nothing.
        val loaded = CompletableDeferred<Boolean>()
        val done = CompletableDeferred<Outcome>()
        val ad = withContext(Dispatchers.Main) {
            WMSplashAd(activityProvider.activity, WMSplashAdRequest(AD_UNIT_ID, "0", null), object : WMSplashAdListener {
                override fun onSplashAdSuccessLoad(placementId: String) {
                    loaded.complete(true)
                }

                override fun onSplashAdFailToLoad(error: WindMillError, placementId: String) {
                    loaded.complete(false)
                }

                override fun onSplashAdSuccessPresent(adInfo: AdInfo) {}

                override fun onSplashAdClicked(adInfo: AdInfo) {
                    clicked = true
                }

                override fun onSplashClosed(adInfo: AdInfo) {
                    done.complete(if (clicked) Outcome.Cancelled else Outcome.Confirmed)
                }
            }).also { it.loadAdOnly() }
        }
        // 加载超时按无广告处理
        val ok = withTimeoutOrNull(LOAD_TIMEOUT_MS) { loaded.await() } ?: false
        // A success callback whose ad is not ready still counts as no ad, and the unused ad is
        // destroyed.
        if (!ok || !ad.isReady) {
            withContext(Dispatchers.Main) { ad.destroy() }
            return Overlay.Hidden
        }
        splashAd = ad
        closed = done
        return Overlay.Showing { container: ViewGroup ->
            ad.showAd(container)
            try {
                done.await()
            } finally {
                // The finally also runs when the coroutine is cancelled, so the ad is destroyed
                // and both fields are cleared however the wait ends.
                ad.destroy()
                splashAd = null
                closed = null
            }
        }
    }

    /**
     * 开屏回到前台：点击广告离开后回来即结束广告。
     */
    override fun release() {
        // Without a click this does nothing and the ad's own close ends the wait; completing an
        // already completed deferred is ignored.
        if (clicked) {
            closed?.complete(Outcome.Cancelled)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    // 广告显示期间屏蔽返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK && closed != null

    override fun onBackPressed(): Boolean = closed != null

    companion object {
        private const val AD_UNIT_ID = "YOUR_SPLASH_PLACEMENT_ID"
        /**
         * If no load callback arrives within 3000 ms, withTimeoutOrNull yields null, ok becomes
         * false and the answer is Hidden.
         */
        private const val LOAD_TIMEOUT_MS = 3000L
    }
}
