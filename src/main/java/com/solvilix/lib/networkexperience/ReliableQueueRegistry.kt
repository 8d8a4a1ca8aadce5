/*
 * Keeps one ProbeState and one ReliableEventQueue per canonical root path for the whole process,
 * so different File spellings of the same directory share state; both methods lock on the object.
 */
package com.solvilix.lib.networkexperience

import java.io.File

internal object ReliableQueueRegistry {
    private data class SharedQueue(val configuration: ReliableEventQueueConfiguration, val queue: ReliableEventQueue)

    private val storesByPath = mutableMapOf<String, ProbeState>()
    private val queuesByPath = mutableMapOf<String, SharedQueue>()

    @Synchronized fun storeFor(root: File): ProbeState = storesByPath.getOrPut(root.canonicalFile.path) { ProbeState() }

    @Synchronized fun queueFor(root: File, configuration: ReliableEventQueueConfiguration, factory: (File, ProbeState) -> ReliableEventQueue): ReliableEventQueue {
        val key = root.canonicalFile.path
        queuesByPath[key]?.let {
            // Reusing a path with a configuration that is not equal throws IllegalStateException.
            check(it.configuration == configuration) { "conflicting reliable queue configuration" }
            return it.queue
        }
        // The factory runs only on the first request for a path and receives the store registered
        // for it.
        return factory(root.canonicalFile, storeFor(root)).also { queuesByPath[key] = SharedQueue(configuration, it) }
    }
}
