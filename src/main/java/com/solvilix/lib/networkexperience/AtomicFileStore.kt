/*
 * Performs durable file operations for a reliable queue. Bytes are written and fsynced before
 * permissions are narrowed, and a rename acts as the commit step. A directory can be fsynced on
 * its own so that its entries reach storage. Failed renames, directory syncs and deletes throw
 * IOException.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Implements [FileOperations] with Android filesystem calls. */
internal object AtomicFileStore : FileOperations {
    override fun writeBytes(file: File, bytes: ByteArray) {
        FileOutputStream(file).use { output ->
            output.write(bytes)
            // Forces the written bytes to storage before use closes the stream.
            output.fd.sync()
        }
        // With ownerOnly true, read and write permission go to the owner alone, and execute is
        // cleared for everyone.
        file.setReadable(true, true)
        file.setWritable(true, true)
        file.setExecutable(false, false)
    }

    override fun moveFile(source: File, target: File) {
        // 重命名作为原子提交点。
        if (!source.renameTo(target)) {
            throw IOException("failed to atomically commit reliable event")
        }
    }

    override fun syncDirectory(directory: File) {
        val descriptor = try {
            Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        } catch (error: Exception) {
            throw IOException("failed to open reliable queue directory for sync", error)
        }
        try {
            Os.fsync(descriptor)
        } catch (error: Exception) {
            throw IOException("failed to sync reliable queue directory", error)
        } finally {
            // 关闭失败不能掩盖已成功或真实的同步失败。
            try {
                Os.close(descriptor)
            } catch (_: Exception) {
            }
        }
    }

    override fun delete(file: File): Boolean {
        // A missing file returns false without error, and only an existing file that cannot be
        // removed throws.
        if (!file.exists()) return false
        if (!file.delete()) {
            throw IOException("failed to delete reliable event file")
        }
        return true
    }
}
