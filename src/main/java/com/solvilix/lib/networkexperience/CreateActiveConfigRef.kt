/*
 * Binds a NetworkConfigCoordinator into a no-argument function that returns a new
 * currentSnapshot() read on every call.
 */
package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

private class CreateActiveConfigRef(provider: NetworkConfigCoordinator) :
    FunctionReferenceImpl(0, provider, NetworkConfigCoordinator::class.java, "currentSnapshot", "currentSnapshot()Lcom/solvilix/lib/networkexperience/ContextSnapshot;", 0),
    () -> Any? {
    /**
     * The receiver is the coordinator passed to the constructor.
     */
    override fun invoke(): ContextSnapshot = (receiver as NetworkConfigCoordinator).currentSnapshot()
}
