package com.solvilix.lib.networkexperience

/**
 * What a committed append gives back: the storage ids in payload order and how many older events
 * were evicted to make room.
 */
class PreparedBatchResult private constructor(val storageIds: List<String>, val evictedCount: Int) {
    companion object {
        val factory: Factory = Factory()
    }

    class Factory {
        fun create(storageIds: List<String>, evictedCount: Int): PreparedBatchResult =
            PreparedBatchResult(storageIds.toList(), evictedCount)
    }
}
