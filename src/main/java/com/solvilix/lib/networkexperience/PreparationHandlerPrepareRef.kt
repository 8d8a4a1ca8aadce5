/*
 * Binds a NetworkFeedbackController into a function that hands each NetworkFeedbackTriggerContext
 * to prepare and returns its PrepareResult.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

private class PreparationHandlerPrepareRef(controller: NetworkFeedbackController) :
    FunctionReferenceImpl(1, controller, NetworkFeedbackController::class.java, "prepare", "prepare(Lcom/solvilix/lib/networkexperience/NetworkFeedbackTriggerContext;)Lcom/solvilix/lib/networkexperience/PrepareResult;", 0),
    (NetworkFeedbackTriggerContext) -> Any? {
    /**
     * The declared return type narrows the Any? result to PrepareResult for direct callers.
     */
    override fun invoke(p1: NetworkFeedbackTriggerContext): PrepareResult =
        (receiver as NetworkFeedbackController).prepare(p1)
}
