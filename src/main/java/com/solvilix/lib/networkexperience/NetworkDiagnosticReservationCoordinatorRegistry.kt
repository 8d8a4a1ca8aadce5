/*
 * Hands out one EmptyHolder per canonical root directory, held only weakly and synchronized, so
 * concurrent callers share an instance while it stays reachable.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.lang.ref.WeakReference

internal object NetworkDiagnosticReservationCoordinatorRegistry {
    private val coordinators = mutableMapOf<String, WeakReference<EmptyHolder>>()

    @Synchronized
    fun coordinatorFor(root: File): EmptyHolder {
        coordinators.entries.removeAll { (_, reference) -> reference.get() == null }
        // The canonical path lets different spellings of one directory map to the same entry.
        val key = root.canonicalPath
        coordinators[key]?.get()?.let { return it }
        val coordinator = EmptyHolder()
        coordinators[key] = WeakReference(coordinator)
        return coordinator
    }
}
