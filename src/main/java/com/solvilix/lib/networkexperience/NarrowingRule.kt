/*
 * Decides whether a server address is in a fixed allow-list; the factory copies the targets into
 * an unmodifiable list so later changes to the caller's list have no effect.
 */
package com.solvilix.lib.networkexperience

import java.util.ArrayList
import java.util.Collections

class NarrowingRule private constructor(
    private val ruleName: String,
    val targets: List<NarrowTarget>,
) {
    fun matches(target: ServerAddress): Boolean {
        // Host must match exactly; a null target path or a null allowed port matches any value.
        return targets.any { allowed ->
            allowed.host == target.host && (target.path == null || allowed.port == null || allowed.port == target.path)
        }
    }

    internal companion object NarrowingRuleFactory {
        fun create(targets: List<NarrowTarget>): NarrowingRule =
            NarrowingRule(
                ruleName = "narrow_only",
                targets = Collections.unmodifiableList(ArrayList(targets)),
            )
    }
}
