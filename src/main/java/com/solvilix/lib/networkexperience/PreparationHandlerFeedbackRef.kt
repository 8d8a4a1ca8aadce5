package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The preparer may be null here, but invoke's cast throws when it is.
 */
private class PreparationHandlerFeedbackRef(feedbackPreparer: FeedbackPreparer?) :
    FunctionReferenceImpl(1, feedbackPreparer, FeedbackPreparer::class.java, "prepare", "prepare(Ljava/lang/String;)V", 0),
    (String) -> Unit {
    override fun invoke(p1: String) = (receiver as FeedbackPreparer).prepare(p1)
}
