/*
 * Binds a NetworkFeedbackController into a no-argument function that calls resetBuffer on that
 * controller each time it is invoked.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

private class PreparationHandlerResetRef(controller: NetworkFeedbackController) :
    FunctionReferenceImpl(0, controller, NetworkFeedbackController::class.java, "resetBuffer", "resetBuffer()V", 0),
    () -> Any? {
    override fun invoke() = (receiver as NetworkFeedbackController).resetBuffer()
}
