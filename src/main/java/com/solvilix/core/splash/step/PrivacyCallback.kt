/*
 * Turns privacy agreement callbacks into a single PrivacyResult by resuming the waiting
 * continuation. Each result callback checks isCompleted first, so only the first one resumes it.
 */
package com.solvilix.core.splash.step

import kotlinx.coroutines.CancellableContinuation
import privacy.PrivacyAgreement
import kotlin.coroutines.resume

class PrivacyCallback(
    private val cont: CancellableContinuation<PrivacyResult>,
) : PrivacyAgreement.Callback {
    override fun onAgreed() {
        // A continuation that is already resumed or cancelled counts as completed, so later
        // callbacks are ignored.
        if (!cont.isCompleted) {
            cont.resume(PrivacyResult.Agreed)
        }
    }

    override fun onAlreadyAgreed() {
        if (!cont.isCompleted) {
            cont.resume(PrivacyResult.AlreadyAgreed)
        }
    }

    override fun onQuit() {
        if (!cont.isCompleted) {
            cont.resume(PrivacyResult.Quit)
        }
    }

    override fun onShow() {
        // 不影响结果
    }
}
