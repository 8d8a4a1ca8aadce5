package com.velrator.goods.advert

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.velrator.goods.advert.api.GoodsMembershipApiService
import com.velrator.goods.boot.AdSdkInitializer
import com.windmill.sdk.WindMillError
import com.windmill.sdk.interstitial.WMInterstitialAd
import com.windmill.sdk.interstitial.WMInterstitialAdListener
import com.windmill.sdk.interstitial.WMInterstitialAdRequest
import com.windmill.sdk.models.AdInfo
import java.util.concurrent.atomic.AtomicBoolean
import rx.schedulers.Schedulers

/**
 * 商品页插屏广告：未开启免广告且允许展示时加载并展示插屏；
 * 超时 / 加载失败 / 异常 / 关闭 / 播放错误均以 shown / skipped / failed 静默返回，不打扰用户。
 * 同一时刻只允许一个展示请求（见 [ShowGate]），仅最先到达的回调落定结果。
 */
object GoodsToBidInterstitialAd {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val showGate = ShowGate()

    private fun runOnMain(action: () -> Unit) {
        // Code already on the main thread runs inline, so the ordering against earlier main-thread
        // work is kept.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.invoke()
        } else {
            mainHandler.post { action.invoke() }
        }
    }

    /**
     * 广告 SDK 是否已完成初始化。
     */
    private fun isAdAllowed(): Boolean =
        AdSdkInitializer.sdkInitialized

    /**
     * onResult 取值 shown / skipped / failed。
     */
    @JvmStatic
    fun show(activity: Activity, onResult: (String) -> Unit) {
        val request = showGate.acquire()
        // While another request is pending, the gate stays closed. This caller gets "skipped" and
        // leaves the pending request untouched.
        if (request == null) {
            runOnMain { onResult.invoke("skipped") }
            return
        }
        runOnMain {
            if (!isAdAllowed() || activity.isFinishing || activity.isDestroyed) {
                deliverResult(request, "skipped", onResult)
                return@runOnMain
            }
            val appContext = activity.applicationContext
            checkAdFree(appContext) { isAdFree ->
                if (isAdFree || !isAdAllowed() || activity.isFinishing || activity.isDestroyed) {
                    deliverResult(request, "skipped", onResult)
                } else {
                    loadAndShow(activity, request, onResult)
                }
            }
        }
    }

    @JvmStatic
    fun canShow(context: Context, onResult: (Boolean) -> Unit) {
        runOnMain {
            // A cheap pre-check avoids the network query when the gate is closed or the SDK is not
            // ready. No request is acquired, so show can still answer "skipped" later.
            if (!showGate.allowsShow(isAdAllowed())) {
                onResult.invoke(false)
                return@runOnMain
            }
            checkAdFree(context) { isAdFree ->
                onResult.invoke(showGate.allowsShow(isAdAllowed(), adFree = isAdFree))
            }
        }
    }

    // 查询免广告状态，2 秒内无结果按非免广告处理
    private fun checkAdFree(context: Context, onResult: (Boolean) -> Unit) {
        val done = AtomicBoolean(false)
        try {
            val subscription = GoodsMembershipApiService.get(context)
                .isAdFree()
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { isAdFree -> completeCheck(done, onResult, isAdFree) },
                    { completeCheck(done, onResult, false) }
                )
            // This fires even after a normal result. completeCheck ignores it then, because done
            // is already set.
            mainHandler.postDelayed({
                if (!subscription.isUnsubscribed) subscription.unsubscribe()
                completeCheck(done, onResult, false)
            }, 2000L)
        } catch (_: Exception) {
            completeCheck(done, onResult, false)
        }
    }

    private fun completeCheck(
        done: AtomicBoolean,
        onResult: (Boolean) -> Unit,
        isAdFree: Boolean
    ) {
        // Only the first of success, error, timeout or exception reaches onResult, and it is
        // always posted to the main thread.
        if (done.compareAndSet(false, true)) {
            mainHandler.post { onResult.invoke(isAdFree) }
        }
    }

    private fun deliverResult(
        request: ShowGate.ShowRequest,
        result: String,
        onResult: (String) -> Unit
    ) {
        if (request.claim()) {
            onResult.invoke(result)
        }
    }

    private fun loadAndShow(activity: Activity, request: ShowGate.ShowRequest, onResult: (String) -> Unit) {
        // Whichever settles the request first (timeout, close, error or exception) wins, because
        // deliverResult only passes on the first claim.
        val timeoutRunnable = Runnable { deliverResult(request, "skipped", onResult) }
        var showRequested = false

        fun finish(result: String) {
            mainHandler.removeCallbacks(timeoutRunnable)
            deliverResult(request, result, onResult)
        }

        try {
            val adRequest = WMInterstitialAdRequest(AD_UNIT_ID, "0", null)
            val interstitialAd = WMInterstitialAd(activity, adRequest)
            interstitialAd.setInterstitialAdListener(object : WMInterstitialAdListener {
                override fun onInterstitialAdClicked(adInfo: AdInfo) {}

                override fun onInterstitialAdClosed(adInfo: AdInfo) {
                    runOnMain { finish("shown") }
                }

                override fun onInterstitialAdLoadError(error: WindMillError, placementId: String) {
                    runOnMain { finish("skipped") }
                }

                override fun onInterstitialAdLoadSuccess(placementId: String) {
                    runOnMain {
                        // A load success can arrive after the timeout or an error has already
                        // settled the request, or it can repeat. Either way the show step is
                        // skipped so the ad is never shown twice.
                        if (request.isClaimed() || showRequested) return@runOnMain
                        try {
                            if (!interstitialAd.isReady || activity.isFinishing || activity.isDestroyed) {
                                finish("skipped")
                                return@runOnMain
                            }
                            showRequested = true
                            // The timeout is cancelled once display starts. Closing the ad after
                            // the 6-second mark then still reports "shown" instead of "skipped".
                            mainHandler.removeCallbacks(timeoutRunnable)
                            interstitialAd.showAd(activity, HashMap<String, Any>())
                        } catch (_: Exception) {
                            finish("failed")
                        }
                    }
                }

                override fun onInterstitialAdPlayEnd(adInfo: AdInfo) {}

                override fun onInterstitialAdPlayError(error: WindMillError, placementId: String) {
                    runOnMain { finish("failed") }
                }

                override fun onInterstitialAdPlayStart(adInfo: AdInfo) {
                    runOnMain { mainHandler.removeCallbacks(timeoutRunnable) }
                }
            })
            // If neither load success nor play start cancels this within 6 seconds, the request
            // settles as "skipped".
            mainHandler.postDelayed(timeoutRunnable, 6000L)
            interstitialAd.loadAd()
        } catch (_: Exception) {
            finish("failed")
        }
    }

    private const val AD_UNIT_ID = "YOUR_PLACEMENT_ID"
}
