/*
 * Suspends until the privacy agreement check reports its result through PrivacyCallback.
 */
package com.solvilix.core.splash.step

import android.app.Activity
import kotlinx.coroutines.suspendCancellableCoroutine
import privacy.PrivacyAgreement

/**
 * 隐私协议 Step：等待隐私协议回调给出结果（同意 / 已同意过 / 退出）。
 */
class PrivacyStep(private val activity: Activity) {

    suspend fun run(): PrivacyResult = suspendCancellableCoroutine { cont ->
        PrivacyAgreement.prepare(activity)
        // 注册回调，由回调恢复协程
        PrivacyAgreement.checkAgreement(activity, PrivacyCallback(cont))
        // If the coroutine is cancelled, the callback stays registered. Its isCompleted guard then
        // ignores any later result.
        cont.invokeOnCancellation {
            // 取消时不做处理
        }
    }
}
