package com.solvilix.lib.networkexperience

class RuleScope private constructor(
    val platform: ClientPlatform?,
    val pair: StringPair?,
    val address: ServerAddress?,
    val step: DiagnosticStep?,
    val ipClass: IpClassification?
) {
    companion object {
        fun of(
            platform: ClientPlatform?,
            pair: StringPair?,
            address: ServerAddress?,
            step: DiagnosticStep?,
            ipClass: IpClassification?
        ): RuleScope = RuleScope(platform, pair, address, step, ipClass)
    }

    /**
     * An address path counts toward step even when step is null, so an address with only a path
     * scores 2.
     */
    fun presentFieldCount(): Int = (if (address != null) 1 else 0) +
        (if (step != null || address?.path != null) 1 else 0) +
        (if (ipClass != null) 1 else 0) +
        (if (platform != null) 1 else 0) +
        (if (pair != null) 1 else 0)

    /**
     * Null fields act as wildcards, so two scopes conflict only where both set a field to
     * different values.
     */
    fun isCompatibleWith(other: RuleScope): Boolean {
        if (platform != null && other.platform != null && platform.value != other.platform.value) return false
        if (step != null && other.step != null && step.value != other.step.value) return false
        if (ipClass != null && other.ipClass != null && ipClass.value != other.ipClass.value) return false
        // Hosts must match exactly; paths are compared only when both addresses have one.
        if (address != null && other.address != null) {
            if (address.host != other.address.host) return false
            if (address.path != null && other.address.path != null && address.path != other.address.path) return false
        }
        // The pair field is decided last, by rangesOverlap.
        return rangesOverlap(pair, other.pair)
    }
}
