/*
 * Records which address families a link has and whether it has an HTTP proxy, as a value compared
 * field by field, which NetworkStateTracker2 stores and passes to NetworkClassifier.
 */
package com.solvilix.lib.networkexperience

internal class LinkPropertiesObservation(
    val ipv4: Boolean,
    val ipv6: Boolean,
    val httpProxy: Boolean?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (!(other is LinkPropertiesObservation)) return false

        if (ipv4 != other.ipv4) return false
        if (ipv6 != other.ipv6) return false
        if (httpProxy != other.httpProxy) return false

        return true
    }

    override fun hashCode(): Int {
        var result = if (ipv4) 1 else 0
        result = 31 * result + (if (ipv6) 1 else 0)
        // A null httpProxy hashes as 0, and equality treats null as distinct from both true and
        // false, so an unknown proxy state never matches a known one.
        result = 31 * result + (httpProxy?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AndroidLinkPropertiesObservation(hasIPv4=$ipv4, hasIPv6=$ipv6, hasHttpProxy=$httpProxy)"
    }


}
