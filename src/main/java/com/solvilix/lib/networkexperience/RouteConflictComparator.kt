package com.solvilix.lib.networkexperience

/**
 * Throws on any conflicting pair it compares; every other pair ranks as equal, which leaves the
 * order to the wrapping comparator.
 */
internal class RouteConflictComparator<T : RequestDescriptor> : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        if (left.conflictsWith(right)) {
            throw IllegalArgumentException("routes contain duplicate or ambiguous templates")
        }

        return 0
    }
}
