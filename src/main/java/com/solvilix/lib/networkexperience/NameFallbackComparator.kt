/*
 * Wraps another file comparator and breaks its ties by comparing file names, so files that the
 * primary comparator ranks equal still get a fixed order.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.util.Comparator

internal class NameFallbackComparator(private val primary: Comparator<File>) : Comparator<File> {
    override fun compare(left: File, right: File): Int {
        val ordering = primary.compare(left, right)
        return if (ordering != 0) ordering else compareValues(left.name, right.name)
    }
}
