/*
 * Shares one ObservationBuffer per store-root key while any caller still holds it. Entries whose
 * buffer was collected are pruned on each synchronized lookup.
 */
package com.solvilix.lib.networkexperience

import java.lang.ref.WeakReference
import java.util.LinkedHashMap

internal object NetworkDiagnosticBudgetCoordinatorRegistry {
    private val coordinators = LinkedHashMap<String, WeakReference<ObservationBuffer>>()

    @Synchronized
    fun coordinatorFor(canonicalStoreRootKey: String): ObservationBuffer {
        coordinators.entries.removeAll { it.value.get() == null }
        return coordinators[canonicalStoreRootKey]?.get()
            ?: ObservationBuffer().also { coordinators[canonicalStoreRootKey] = WeakReference(it) }
    }
}
