/*
 * Orders objects by lowercase File name; the type parameter is unchecked, so passing anything but
 * a File throws ClassCastException.
 */
package com.solvilix.core.apm.webview.blankchecker

import java.io.File
import java.util.Comparator
import java.util.Locale

/**
 * 按文件名（忽略大小写）比较文件。
 */
class FileNameComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o1 as File).name.lowercase(Locale.US),
            (o2 as File).name.lowercase(Locale.US)
        )
    }
}
