/*
 * Bundles an attempt record, classified target, network snapshot and request identity into one
 * value with read-only properties; create passes each argument through unchanged.
 */
package com.solvilix.lib.networkexperience

// 汇总快照、目标、网络与身份信息。
class ExperienceContext private constructor(
    val snapshot: AttemptRecord,
    val target: ClassifiedTarget,
    val network: NetworkSnapshot,
    val identity: RequestIdentitySnapshot,
) {
    companion object {
        fun create(
            snapshot: AttemptRecord,
            target: ClassifiedTarget,
            network: NetworkSnapshot,
            identity: RequestIdentitySnapshot,
        ): ExperienceContext {
            return ExperienceContext(snapshot, target, network, identity)
        }
    }
}
