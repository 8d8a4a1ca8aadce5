package com.solvilix.lib.networkexperience

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference: each invoke asks the provider for its active config again instead
 * of reusing one snapshot.
 */
private class CreateActiveConfigRef(provider: NetworkConfigProvider) :
    FunctionReferenceImpl(0, provider, NetworkConfigProvider::class.java, "activeConfigForIntegration", "activeConfigForIntegration\$network_experience_release()Lcom/solvilix/lib/networkexperience/NetworkConfigRuntimeSnapshot;", 0),
    () -> NetworkConfigRuntimeSnapshot {
    override fun invoke(): NetworkConfigRuntimeSnapshot = (receiver as NetworkConfigProvider).activeConfigForIntegration()
}
