/*
 * Allowlist check: an entry matches on equal host, and then either has no port or a port equal to
 * the target's routeId.
 */
package com.solvilix.lib.networkexperience

internal fun matchesAllowlist(
    narrowing: NarrowingRule,
    target: ClassifiedTarget
): Boolean {
    for (narrowTarget in narrowing.targets) {
        if (narrowTarget.host == target.host) {
            if (narrowTarget.port == null) return true
            if (narrowTarget.port == target.routeId) return true
        }
    }
    return false
}
