/*
 * Hands out one CacheLock per canonical directory while some caller still holds it. Released locks
 * are pruned on each synchronized lookup.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

internal object NetworkConfigCacheCoordinatorRegistry {
    private val coordinators = LinkedHashMap<String, WeakReference<CacheLock>>()

    private fun pruneReleasedCoordinators() {
        coordinators.entries.removeAll { entry -> entry.value.get() == null }
    }

    @Synchronized
    @Throws(IOException::class)
    fun coordinatorFor(root: File): CacheLock {
        pruneReleasedCoordinators()
        // Canonicalizing maps "a/../b" and "b" to one key, and may throw IOException.
        val key = root.canonicalFile.path
        return coordinators[key]?.get() ?: CacheLock().also { coordinators[key] = WeakReference(it) }
    }
}
