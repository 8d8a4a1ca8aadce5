package com.solvilix.lib.networkexperience

/**
 * Breaks the wrapped comparator's ties by descriptor name, so routes without conflicts end up
 * sorted by name.
 */
internal class RouteOrderComparator<T : RequestDescriptor>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(left: T, right: T): Int {
        val result = comparator.compare(left, right)
        return if (result == 0) compareValues(left.name, right.name) else result
    }
}
