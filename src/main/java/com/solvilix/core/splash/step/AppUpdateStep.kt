/*
 * Suspends the caller until AppUpdateChecker calls onFinished, passing it 1_500L.
 */
package com.solvilix.core.splash.step

import android.app.Activity
import com.solvilix.core.appupdate.AppUpdateChecker
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AppUpdateStep(private val activity: Activity) {
    suspend fun run() {
        suspendCancellableCoroutine<Unit> { cont ->
            AppUpdateChecker(activity).check(activity, 1_500L, object : AppUpdateChecker.Callback {
                override fun onFinished() {
                    // The guard skips a repeated onFinished, or one arriving after cancellation,
                    // because the continuation is then already completed.
                    if (!cont.isCompleted) cont.resume(Unit)
                }
            })
            cont.invokeOnCancellation {}
        }
    }
}
