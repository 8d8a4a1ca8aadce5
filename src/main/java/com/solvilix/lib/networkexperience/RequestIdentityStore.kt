/*
 * Keeps a random installation UUID per app ID in a no-backup directory. An existing file is
 * strictly validated and any mismatch throws rather than being replaced. A new ID is written to a
 * temporary file, fsynced, renamed over the target and then the directory is synced, so a crash
 * never leaves a partly written ID file. Locking is per instance only.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.util.UUID

class RequestIdentityStore(
    private val noBackupDirectory: File,
    appId: String,
    private val syncDirectory: (File) -> Unit = ::syncIdentityDirectory,
) {
    init {
        // Allows 1 to 64 letters, digits, dots, underscores or hyphens, so the app ID cannot add a
        // path separator to the file name.
        require(Regex("^[A-Za-z0-9._-]{1,64}$").matches(appId)) { "invalid app ID" }
    }

    private val identityFile = File(noBackupDirectory, "network-installation-$appId")

    @Synchronized
    fun loadOrCreateInstallationId(): UUID {
        if (identityFile.exists()) {
            // 36 is the length of the canonical UUID string with hyphens.
            require(identityFile.isFile && identityFile.length() == 36L) { "invalid installation file" }
            val raw = identityFile.inputStream().use { input ->
                // One byte more than a UUID so that an overlong file is detected.
                val buffer = ByteArray(37)
                var count = 0
                while (count < buffer.size) {
                    val read = input.read(buffer, count, buffer.size - count)
                    if (read < 0) break
                    // A zero-byte read with space left is treated as an error, so the loop cannot
                    // spin forever.
                    require(read > 0)
                    count += read
                }
                require(count == 36)
                String(buffer, 0, count, Charsets.UTF_8)
            }
            val parsed = UUID.fromString(raw)
            // The round trip rejects non-canonical text such as uppercase hex; version 4 with
            // variant 2 is what randomUUID produces.
            require(parsed.toString() == raw && parsed.version() == 4 && parsed.variant() == 2)
            return parsed
        }
        if (!noBackupDirectory.isDirectory && !noBackupDirectory.mkdirs()) {
            throw IOException("installation directory unavailable")
        }
        val created = UUID.randomUUID()
        // The temporary file is created in the same directory so the rename stays on one
        // filesystem.
        val temporary = File.createTempFile("network-installation-", ".tmp", noBackupDirectory)
        try {
            temporary.outputStream().use { output ->
                output.write(created.toString().toByteArray(Charsets.UTF_8))
                output.fd.sync()
            }
            if (!temporary.renameTo(identityFile)) throw IOException("installation ID could not be committed")
            syncDirectory(noBackupDirectory)
        } finally {
            // After a successful rename this targets a path that no longer exists; after a failure
            // it removes the leftover file.
            temporary.delete()
        }
        return created
    }
}

/**
 * Makes the rename of the installation file durable. Outside the Android runtime this is a no-op,
 * like the reservation store's directory sync.
 */
internal fun syncIdentityDirectory(directory: File) {
    if (!isAndroidRuntime()) return
    // The directory is opened read-only only to fsync it; the descriptor is closed even if fsync
    // throws.
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}
