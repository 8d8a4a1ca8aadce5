/*
 * Holds an immutable view of a network config, its id and a long value, created only through the
 * shared FACTORY; ContextTracker.snapshotAt fills the third field with its version counter.
 */
package com.solvilix.lib.networkexperience

public class ContextSnapshot private constructor(public val context: NetworkExperienceConfig?, public val contextId: String?, public val timestamp: Long) {
    public companion object {
        public val FACTORY: Factory = Factory()
    }

    public class Factory {
        public fun create(config: NetworkExperienceConfig?, contextId: String?, timestamp: Long): ContextSnapshot = ContextSnapshot(config, contextId, timestamp)
    }
}
