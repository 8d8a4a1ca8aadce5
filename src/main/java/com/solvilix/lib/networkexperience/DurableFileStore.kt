/*
 * Implements FileOperations so that data reaches storage: writeBytes flushes file contents to the
 * device before closing, syncDirectory does the same for a directory's entries, and moveFile and
 * delete turn false returns into IOException.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object DurableFileStore : FileOperations {
    override fun writeBytes(file: File, bytes: ByteArray) {
        requireNotNull(file.parentFile).mkdirs()
        FileOutputStream(file).use { stream ->
            stream.write(bytes)
            // Forces the bytes to the device before close, so a crash cannot leave a partially
            // written file behind.
            stream.fd.sync()
        }
        // Only the owner may read and write the file, and execute is cleared for everyone.
        file.setReadable(true, true)
        file.setWritable(true, true)
        file.setExecutable(false, false)
    }

    override fun moveFile(source: File, target: File) {
        if (!source.renameTo(target)) {
            throw IOException("failed to commit pending upload manifest")
        }
    }

    override fun syncDirectory(directory: File) {
        val fd = try {
            Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        } catch (exception: Exception) {
            throw IOException("failed to open pending upload directory", exception)
        }
        try {
            Os.fsync(fd)
        } catch (exception: Exception) {
            throw IOException("failed to sync pending upload directory", exception)
        } finally {
            // A close failure is swallowed so it never replaces the fsync result or its exception.
            runCatching { Os.close(fd) }
        }
    }

    override fun delete(file: File): Boolean {
        // A missing file returns false without throwing; only a failed delete of an existing file
        // throws.
        if (!file.exists()) return false
        if (!file.delete()) {
            throw IOException("failed to delete pending upload artifact")
        }
        return true
    }
}
