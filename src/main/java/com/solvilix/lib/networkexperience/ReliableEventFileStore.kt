/*
 * Writes reliable event files with fd.sync before closing, commits them by rename, and deletes
 * them, throwing IOException when a rename or a delete fails.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object ReliableEventFileStore : FileStore {
    override fun createDirectory(directory: File) {
        // Intentionally a no-op.
    }

    override fun writeBytes(file: File, bytes: ByteArray) {
        // No parent directories are made here or by createDirectory, so a missing directory makes
        // FileOutputStream throw FileNotFoundException.
        FileOutputStream(file).use { output -> output.write(bytes); output.fd.sync() }
    }

    override fun moveFile(source: File, target: File) {
        if (!source.renameTo(target)) {
            throw IOException("failed to atomically commit reliable event")
        }
    }

    override fun delete(file: File): Boolean {
        if (!file.exists()) {
            return false
        }
        if (!file.delete()) {
            throw IOException("failed to delete reliable event file")
        }
        return true
    }
}
