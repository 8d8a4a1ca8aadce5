package com.solvilix.lib.networkexperience

import java.io.File

internal object ReliableQueueRegistry {
    private data class SharedQueue(val configuration: QueueConfig, val queue: ReliableEventQueue)

    private val storesByPath = mutableMapOf<String, RecoveryCoordinator>()
    private val queuesByPath = mutableMapOf<String, SharedQueue>()

    /**
     * Keyed by canonical path, so different spellings of one directory share a single coordinator.
     */
    @Synchronized fun storeFor(root: File): RecoveryCoordinator = storesByPath.getOrPut(root.canonicalFile.path) { RecoveryCoordinator() }

    @Synchronized fun queueFor(root: File, configuration: QueueConfig, factory: (File, RecoveryCoordinator) -> ReliableEventQueue): ReliableEventQueue {
        val key = root.canonicalFile.path
        queuesByPath[key]?.let {
            // Asking for an existing root with a different configuration fails instead of
            // returning a queue built with other settings.
            check(it.configuration == configuration) { "conflicting reliable queue configuration" }
            return it.queue
        }
        // The factory runs under the registry lock and gets the canonical root, together with that
        // root's coordinator.
        return factory(root.canonicalFile, storeFor(root)).also { queuesByPath[key] = SharedQueue(configuration, it) }
    }
}
