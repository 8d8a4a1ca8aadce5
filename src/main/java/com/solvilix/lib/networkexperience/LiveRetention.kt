/*
 * Performs file operations for pending upload artifacts: writes are flushed to disk with fd.sync
 * before closing, moves are renames that throw when they fail, and deletes report whether the file
 * existed.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object LiveRetention : FileOperations {
    override fun syncDirectory(directory: File) {
        // Intentionally a no-op.
    }

    override fun writeBytes(file: File, bytes: ByteArray) {
        // Parent directories are made here because syncDirectory does nothing.
        requireNotNull(file.parentFile).mkdirs()
        FileOutputStream(file).use { output -> output.write(bytes); output.fd.sync() }
    }

    override fun moveFile(source: File, target: File) {
        if (!source.renameTo(target)) {
            throw IOException("failed to commit pending upload manifest")
        }
    }

    /**
     * A missing file returns false instead of throwing, so a repeated delete just returns false.
     */
    override fun delete(file: File): Boolean {
        if (!file.exists()) {
            return false
        }
        if (!file.delete()) {
            throw IOException("failed to delete pending upload artifact")
        }
        return true
    }
}
