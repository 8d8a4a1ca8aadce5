/*
 * Wraps a suspended continuation as a Runnable that resumes it with Unit unless it already
 * completed.
 */
package com.solvilix.core.splash

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/** onResume 时执行,恢复挂起的 continuation;continuation 已完成时跳过。 */
internal class ResumeRunnable(
    private val continuation: CancellableContinuation<Unit>,
) : Runnable {
    override fun run() {
        if (!continuation.isCompleted) continuation.resume(Unit)
    }
}
