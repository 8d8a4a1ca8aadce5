/*
 * Decides whether to show a full-screen splash advert and, when one is cached for today, draws it
 * into the host group until it is skipped or times out. present checks the cache on the IO
 * dispatcher; with no cached image it starts a background download and reports Hidden, otherwise
 * it returns Showing, whose callback reaches fetchSplashAdvert. That method re-checks the server
 * through an Rx chain bridged into a coroutine, decodes the image, builds the view and suspends
 * until dismissSplash resumes it. splashView and showing are the shared state that dismissSplash
 * clears and the back-key handlers read.
 */
package com.solvilix.biz.advert.splash

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.overlay.ActivityEvents
import app.overlay.ActivityProvider
import app.overlay.Outcome
import app.overlay.Overlay
import app.overlay.OverlayPresenter
import com.solvilix.biz.advert.splash.model.CachedAdvertSplash
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import rx.Observable
import rx.schedulers.Schedulers

/**
 *
 * 开屏广告
 *
 * 自家开屏：今日图片已缓存时显示（带跳过按钮，到时自动关闭）；
 * 未缓存时在后台下载今日图片，下次启动再显示。
 */
class SolvilixAd : OverlayPresenter, ActivityEvents {

    /**
     * Main-looper handler for the auto-dismiss timer; dismissSplash removes the pending callback
     * so a skip is not followed by a timer dismissal.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Root of the splash layout while it is attached, null otherwise; the back-key handlers test
     * this field.
     */
    private var splashView: View? = null
    /**
     * Continuation of the current display, resumed by dismissSplash with the overlay's outcome.
     */
    private var showing: CancellableContinuation<Outcome>? = null

    override suspend fun present(activityProvider: ActivityProvider): Overlay {
        val context = activityProvider.activity.applicationContext
        val advertId = SplashAdvertCache.getTodayAdvertId()
        // The cache lookup runs on the IO dispatcher rather than the calling thread.
        val cached = withContext(Dispatchers.IO) { SplashAdvertCache.getCachedSplash(context, advertId) }
        // The download gets null as the cached splash and the longer DOWNLOAD_TIMEOUT_MS; errors
        // are only logged, and PrepareSplashLambda drops the result.
        if (cached == null) {
            // 今日还没有缓存：后台下载，本次不显示
            SplashAdvertCache.fetchTodaySplash(context, null, advertId, DOWNLOAD_TIMEOUT_MS)
                .subscribeOn(Schedulers.io())
                .subscribe({ it?.let(PrepareSplashLambda) }, { SplashAdvertCache.logInfo("prefetch failed $it") })
            return Overlay.Hidden
        }
        // The overlay framework calls this later with the container group; the lambda suspends
        // until the splash is dismissed.
        return Overlay.Showing { group -> prepareSplash(activityProvider, group) }
    }

    /**
     * 与服务端核对今日开屏（图片未变则沿用缓存），再显示到 group 中直到跳过或到时。
     */
    internal suspend fun fetchSplashAdvert(host: ActivityProvider, group: ViewGroup): Outcome {
        val context = host.activity.applicationContext
        val advertId = SplashAdvertCache.getTodayAdvertId()
        // onNext resumes with the splash, onError rethrows, and onCompleted with no value throws
        // NoSuchElementException; a completion after a value is ignored because the continuation
        // is no longer active.
        val splash = try {
            suspendCancellableCoroutine<CachedAdvertSplash> { cont ->
                val cached = SplashAdvertCache.getCachedSplash(context, advertId)
                // The cached entry, which may be null, is passed to fetchTodaySplash, and null
                // emissions are filtered out so only a real splash resumes the coroutine.
                val subscription = Observable.just(cached)
                    .flatMap { FetchAdvertSplashLambda1(context, advertId).invoke(it) }
                    .filter { it != null }
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { FetchAdvertSplashLambda2(cont).invoke(it) },
                        { if (cont.isActive) cont.resumeWithException(it) },
                        // 今日已无开屏（如 404）
                        { if (cont.isActive) cont.resumeWithException(NoSuchElementException("no advert splash today")) }
                    )
                // Unsubscribing stops Rx delivery to the continuation once the caller is
                // cancelled.
                cont.invokeOnCancellation { subscription.unsubscribe() }
            }
        } catch (e: NoSuchElementException) {
            return Outcome.Confirmed
        }
        // A file that cannot be decoded yields null and ends the overlay as Confirmed without
        // showing anything.
        val bitmap = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(splash.path) }
            ?: return Outcome.Confirmed
        return suspendCancellableCoroutine { cont ->
            showing = cont
            // Cancellation tears down the view but passes null, so nothing tries to resume the
            // cancelled continuation.
            cont.invokeOnCancellation(ShowAdvertLambda1(this))
            val root = FrameLayout(group.context)
            val image = ImageView(group.context)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setImageBitmap(bitmap)
            root.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val skip = TextView(group.context)
            skip.text = "跳过"
            skip.contentDescription = "skip"
            skip.setOnClickListener { dismissSplash(Outcome.Confirmed) }
            root.addView(skip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
            // Added full size over the host group; dismissSplash later removes it through its
            // parent.
            group.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            splashView = root
            // Auto-closes after SHOW_DURATION_MS (3000 ms) unless a skip or cancellation removes
            // this callback first.
            mainHandler.postDelayed(autoDismiss, SHOW_DURATION_MS)
        }
    }

    /**
     * A single instance, so removeCallbacks in dismissSplash matches the exact runnable that was
     * posted.
     */
    private val autoDismiss = Runnable { dismissSplash(Outcome.Confirmed) }

    /**
     * 移除开屏；outcome 为 null（被取消）时不再回传结果。
     */
    fun dismissSplash(outcome: Outcome?) {
        // Every path cancels the pending timer first, whether triggered by skip, timer or
        // cancellation.
        mainHandler.removeCallbacks(autoDismiss)
        splashView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        splashView = null
        // showing is read and cleared before resuming, so a second call, such as the timer after a
        // skip, finds null and resumes nothing.
        val cont = showing
        showing = null
        // A null outcome or an inactive continuation only removes the view.
        if (outcome != null && cont != null && cont.isActive) {
            cont.resume(outcome)
        }
    }

    override fun release() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {}

    // 开屏显示期间屏蔽返回键
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        keyCode == KeyEvent.KEYCODE_BACK && splashView != null

    /**
     * Consumes back presses only while the splash is attached.
     */
    override fun onBackPressed(): Boolean = splashView != null

    companion object {
        /**
         * Timeout for the background prefetch, larger than the 1500 ms used on the display path.
         */
        private const val DOWNLOAD_TIMEOUT_MS = 15000
        private const val SHOW_DURATION_MS = 3000L
    }
}
