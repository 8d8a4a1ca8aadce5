/*
 * Abstracts the file operations used to create directories and to write, move and delete files.
 */
package com.solvilix.lib.networkexperience

import java.io.File

internal interface FileStore {
    fun createDirectory(directory: File)
    fun writeBytes(file: File, bytes: ByteArray)
    fun moveFile(source: File, target: File)
    fun delete(file: File): Boolean
}
