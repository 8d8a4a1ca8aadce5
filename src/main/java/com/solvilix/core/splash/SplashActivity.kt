/*
 * Drives the launch flow in lifecycleScope: runSplash runs auth in parallel with the update and
 * privacy steps, runs ads only after successful auth, and maps the auth outcome to a SplashResult.
 * config.navigationTarget turns that result into an Intent for startOrDefer, which launches at
 * once when resumed or parks the launch in pendingLaunch for onResume. Key, back and
 * activity-result events go to the current ad when it implements ActivityEvents.
 */
package com.solvilix.core.splash

import app.overlay.ActivityEvents
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.solvilix.core.splash.step.AdvertStep
import com.solvilix.core.splash.step.AppUpdateStep
import com.solvilix.core.splash.step.AuthResult
import com.solvilix.core.splash.step.AuthStep
import com.solvilix.core.splash.step.PrivacyResult
import com.solvilix.core.splash.step.PrivacyStep
import kotlin.coroutines.resume
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.monitor.SentryReporter
import app.res3.LayoutIds

/**
 * 开屏 Activity
 *
 * 流程：
 *  1. [com.solvilix.core.splash.step.AuthStep] — 后台并行启动鉴权。
 *  2. [com.solvilix.core.splash.step.AppUpdateStep] — 检查应用更新。
 *  3. [com.solvilix.core.splash.step.PrivacyStep] — 隐私协议;用户退出则结束任务栈,首次同意时回调。
 *  4. [com.solvilix.core.splash.step.AdvertStep] — 鉴权成功后跑广告。
 *
 * 业务方扩展：
 *  - 异常启动识别 → [SplashConfig.abnormalStartChecker]
 *  - SplashResult → 目标 Activity → [SplashConfig.navigationTarget]
 *  - 生命周期 hook → [SplashConfig.hooks]
 *  - 隐私协议首次同意回调 → [SplashConfig.onPrivacyFirstAgreed]
 */
class SplashActivity : AppCompatActivity() {

    /** 当前广告步骤,用于向广告分发 Activity 回调 */
    @Volatile private var advertStep: AdvertStep? = null
    /**
     * Single slot shared by awaitResumed and startOrDefer; a later call replaces an earlier one,
     * and onResume runs and then clears it.
     */
    private var pendingLaunch: Runnable? = null
    /**
     * Holds one of the RESUME_ constants; onResume and onPause write it, and it decides whether to
     * act now or defer.
     */
    @Volatile private var resumeState = RESUME_INITIAL

    private val config: SplashConfig by lazy { SplashConfig.config }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 1. 异常启动识别
        config.abnormalStartChecker?.let { checker ->
            checker(this)?.let { intent ->
                startActivity(intent)
                finish()
                // Returning here skips the layout, the onCreate hooks and the pipeline, so the
                // checker's Intent replaces the splash.
                return
            }
        }

        // 2. 布局
        setContentView(LayoutIds.biz_core_layout_splash_normal)

        // 3. 通知 hooks
        config.hooks.forEach { it.onCreate(this, intent, savedInstanceState) }

        // 4. 业务流水线
        lifecycleScope.launch {
            val result = runSplash()
            val intent = config.navigationTarget(result, this@SplashActivity)
            startOrDefer(intent)
        }
    }

    /** 编排开屏流程:
     *
     *  - 后台启动鉴权
     *  - 检查应用更新
     *  - 隐私协议:
     *      - [PrivacyResult.Quit]:   finishAffinity + awaitCancellation (用户显式退出)
     *      - [PrivacyResult.Agreed]: 首次同意回调
     *  - 等待鉴权结果,成功后顺序跑广告
     *  - 组装 [SplashResult] 返回 */
    private suspend fun runSplash(): SplashResult = coroutineScope {
        // Auth runs alongside the update and privacy steps; as a child of coroutineScope it is
        // cancelled if this scope is.
        val authJob = async { AuthStep(this@SplashActivity).run() }

        AppUpdateStep(this@SplashActivity).run()

        val privacyResult = PrivacyStep(this@SplashActivity).run()

        when (privacyResult) {
            PrivacyResult.Quit -> {
                finishAffinity()
                // Suspends until lifecycleScope is cancelled on destroy, so a quit never reaches
                // navigation.
                awaitCancellation()
            }
            // Only Agreed triggers the callback, with the Application as argument; any other
            // non-Quit result goes straight on to auth.
            PrivacyResult.Agreed -> config.onPrivacyFirstAgreed?.invoke(application)
            else -> Unit
        }

        val authResult = authJob.await()
        if (authResult == AuthResult.Success) {
            val step = AdvertStep(this@SplashActivity, config.ads)
            // Published before run so key, back and activity-result events during the ad reach it.
            advertStep = step
            step.run()
        }
        // Maps each auth outcome one-to-one, e.g. Offline becomes Failed(NO_NETWORK, ...), and
        // NeedLogin skips ads yet still returns NeedLogin.
        when (authResult) {
            AuthResult.Success -> SplashResult.Success
            AuthResult.NeedLogin -> SplashResult.NeedLogin
            AuthResult.Offline -> SplashResult.Failed(FailReason.NO_NETWORK, "没有连接网络")
            AuthResult.ApiFailed -> SplashResult.Failed(FailReason.API_CALL_FAILED, "API 调用失败")
        }
    }

    private fun launchAndFinish(intent: Intent) {
        startActivity(intent)
        ActivityCompat.finishAffinity(this)
    }

    /** 挂起直到 Activity 处于 RESUMED 状态;已处于 RESUMED 时立即恢复。
     *  等待任务存入 pendingLaunch,由 onResume 执行;取消时若仍是同一任务则清除。 */
    suspend fun awaitResumed() {
        suspendCancellableCoroutine<Unit> { cont ->
            if (resumeState == RESUME_RESUMED) {
                cont.resume(Unit)
            } else {
                // Wrapping in ResumeRunnable lets onResume skip a continuation that already
                // completed or was cancelled.
                val token = ResumeRunnable(cont)
                pendingLaunch = token
                cont.invokeOnCancellation {
                    // Clears the slot only if no later call has replaced this token.
                    if (pendingLaunch === token) pendingLaunch = null
                }
            }
        }
    }

    /** RESUMED 状态下直接启动目标并结束任务栈;否则存到 pendingLaunch 等下次 onResume 触发。 */
    fun startOrDefer(intent: Intent) {
        if (resumeState == RESUME_RESUMED) {
            launchAndFinish(intent)
        } else {
            // Deferred in INITIAL or PAUSED state, e.g. when the pipeline finishes while the
            // activity is paused.
            pendingLaunch = Runnable { launchAndFinish(intent) }
        }
    }

    override fun onResume() {
        super.onResume()
        config.hooks.forEach { it.onResume(this) }
        // Set after the hooks but before the pending task runs, so code resumed by it sees
        // RESUMED.
        resumeState = RESUME_RESUMED
        pendingLaunch?.run()
        pendingLaunch = null
        (advertStep?.currentAd as? ActivityEvents)?.release()
        SentryReporter.finishLaunchTransaction()
    }

    override fun onPause() {
        // Set before the hooks so anything they trigger defers instead of launching.
        resumeState = RESUME_PAUSED
        config.hooks.forEach { it.onPause(this) }
        super.onPause()
    }

    override fun onDestroy() {
        config.hooks.forEach { it.onDestroy(this) }
        super.onDestroy()
    }

    /**
     * If the ad implements ActivityEvents, its Boolean is returned as is, even false; super runs
     * only when there is no such ad.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        (advertStep?.currentAd as? ActivityEvents)?.onKeyDown(keyCode, event)
            ?: super.onKeyDown(keyCode, event)

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (advertStep?.currentAd as? ActivityEvents)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val ad = advertStep?.currentAd as? ActivityEvents
        // Consumed only when the ad returns true; no ad or a false result falls through to default
        // back handling.
        if (ad?.onBackPressed() == true) return
        super.onBackPressed()
    }

    companion object {
        private const val RESUME_INITIAL = 0
        private const val RESUME_RESUMED = 1
        private const val RESUME_PAUSED = 2
    }
}
