/*
 * File helpers for the reservation store: they narrow permissions on files and the store directory
 * to the owner, move state files by rename, read size-limited files and fold errors into Result
 * values. runStoreBlock passes a NetworkDiagnosticReservationStoreException through as the failure
 * and wraps any other Exception as STORAGE_UNAVAILABLE with the original as its cause, while
 * failStore throws the store exception directly.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import java.io.File
import java.io.IOException

/**
 * Clears read, write and execute for everyone first, then grants read and write back to the owner
 * only; execute stays off.
 */
internal fun restrictToOwner(file: File) {
    file.setReadable(false, false)
    file.setWritable(false, false)
    file.setExecutable(false, false)
    file.setReadable(true, true)
    file.setWritable(true, true)
}

internal fun ensureStoreDirectory(directory: File) {
    if (!directory.exists() && !directory.mkdirs()) throw IOException("store directory creation failed")
    if (!directory.isDirectory) throw IOException("store root is not a directory")
    directory.setReadable(false, false)
    directory.setWritable(false, false)
    directory.setExecutable(false, false)
    directory.setReadable(true, true)
    directory.setWritable(true, true)
    // Unlike files, the directory keeps owner execute so the owner can still enter it and reach
    // its entries.
    directory.setExecutable(true, true)
}

internal fun failStore(reason: NetworkDiagnosticReservationStoreFailureReason): Nothing =
    throw NetworkDiagnosticReservationStoreException.create(reason)

/**
 * A missing java.vm.name reads as empty and gives false; the match ignores case.
 */
internal fun isAndroidRuntime(): Boolean =
    System.getProperty("java.vm.name").orEmpty().let { it.contains("Dalvik", ignoreCase = true) || it.contains("ART", ignoreCase = true) }

internal fun moveState(source: File, target: File) {
    // Off Android a false result from renameTo becomes an IOException; permissions are narrowed
    // only after the move succeeds.
    if (isAndroidRuntime()) Os.rename(source.absolutePath, target.absolutePath) else if (!source.renameTo(target)) throw IOException("state move failed")
    restrictToOwner(target)
}

internal fun <T> runStoreBlock(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (error: NetworkDiagnosticReservationStoreException) {
    Result.failure(error)
} catch (error: Exception) {
    Result.failure(storageUnavailable(error))
}

internal fun storageUnavailable(cause: Exception): NetworkDiagnosticReservationStoreException =
    NetworkDiagnosticReservationStoreException.create(NetworkDiagnosticReservationStoreFailureReason.STORAGE_UNAVAILABLE).apply { initCause(cause) }

// Reads the whole file, which must be non-empty and no larger than maxSize bytes.
internal fun readBytesLimited(file: File, maxSize: Int): ByteArray = file.inputStream().use { input ->
    val buffer = ByteArray(maxSize + 1)
    var size = 0
    while (size < buffer.size) {
        val read = input.read(buffer, size, buffer.size - size)
        if (read < 0) break
        size += read
    }
    // The buffer holds maxSize + 1 bytes so an oversized file is detectable: with maxSize 4, a
    // 5-byte file fills size to 5 and fails, as does an empty file with size 0.
    require(size in 1..maxSize && input.read() < 0)
    buffer.copyOf(size)
}
