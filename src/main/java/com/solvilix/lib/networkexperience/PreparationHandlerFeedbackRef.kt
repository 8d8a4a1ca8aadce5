/*
 * Binds a ContextUploadScheduler into a one-argument function that passes each String straight to
 * its schedule method.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

private class PreparationHandlerFeedbackRef(feedbackPreparer: ContextUploadScheduler?) :
    FunctionReferenceImpl(1, feedbackPreparer, ContextUploadScheduler::class.java, "schedule", "schedule(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    /**
     * The receiver is the scheduler given at construction.
     */
    override fun invoke(p1: String) = (receiver as ContextUploadScheduler).schedule(p1)
}
