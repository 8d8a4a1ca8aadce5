/*
 * Groups directory syncing, byte writing, file moving and deletion behind one interface.
 */
package com.solvilix.lib.networkexperience

import java.io.File

internal interface FileOperations {
  fun syncDirectory(directory: File)
  fun writeBytes(file: File, bytes: ByteArray)
  fun moveFile(source: File, target: File)
  fun delete(file: File): Boolean
}
