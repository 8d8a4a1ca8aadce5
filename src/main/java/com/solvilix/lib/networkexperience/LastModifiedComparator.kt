/*
 * Orders files by last-modified time, oldest first, and treats equal times as equal.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.util.Comparator

internal class LastModifiedComparator : Comparator<File> {
    override fun compare(left: File, right: File): Int = compareValues(left.lastModified(), right.lastModified())
}
