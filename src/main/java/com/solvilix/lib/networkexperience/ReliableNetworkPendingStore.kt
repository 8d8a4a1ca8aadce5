/*
 * Keeps one pending network-ingest manifest in the shared SDK root and moves unreadable or
 * leftover files into a bounded quarantine directory. load, persist and removeCommitted run inside
 * queue.runExclusive. Writes go through a temp file that is moved over the manifest, followed by a
 * directory sync. Both the store and enforceQuarantineLimits prune quarantine oldest-first until
 * at most 4 files remain, they total at most 64 KiB, and the root fits its byte budget.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.io.IOException
import java.util.UUID

internal class ReliableNetworkPendingStore(
    private val queue: ReliableEventQueue,
    private val fileOperations: FileOperations,
) {
    private val rootDir: File = queue.sdkRoot
    private val pendingFile = File(rootDir, "network-ingest-pending-v1.json")

    /**
     * Returns null when there is no manifest or when reading, parsing or validation fails. On
     * failure the file is first moved into quarantine, so the next load starts without it.
     */
    fun load(): PendingManifest? = queue.runExclusive {
        sweepStaleTemps()
        if (!pendingFile.isFile) return@runExclusive null
        try {
            val bytes = pendingFile.readBoundedFile(400000)
            val manifest = parsePendingManifest(bytes)
            manifest.validate()
            manifest
        } catch (throwable: Throwable) {
            quarantineFile(pendingFile)
            null
        }
    }

    /**
     * Writes through a temp file moved over the manifest. reservationAfterCommit is reserved on
     * the queue only after the move and the directory sync succeed.
     */
    fun persist(
        manifest: PendingManifest,
        reservationAfterCommit: Long = 0L,
    ) = queue.runExclusive {
        val bytes = serializePendingManifest(manifest)
        // Quarantine is pruned first, so space held by quarantined files can be freed before the
        // budget check.
        pruneQuarantine(bytes.size.toLong() + reservationAfterCommit)
        // The root size still includes the existing manifest, so this counts the old and new
        // manifests together. Failing the check throws IllegalStateException before anything is
        // written.
        check(bytes.size.toLong() + computeStorageBytes(rootDir) + reservationAfterCommit <= queue.budgetBytes) {
            "pending manifest exceeds the shared SDK root budget"
        }
        val temp = File(rootDir, ".network-ingest-pending-v1.tmp")
        try {
            fileOperations.writeBytes(temp, bytes)
            fileOperations.moveFile(temp, pendingFile)
            fileOperations.syncDirectory(rootDir)
            if (reservationAfterCommit > 0L) queue.reserveReceipt(reservationAfterCommit)
        } finally {
            // Removes a temp file left behind when the write or move failed, and syncs the root
            // only if a file was actually deleted.
            if (temp.exists() && fileOperations.delete(temp)) fileOperations.syncDirectory(rootDir)
        }
    }

    fun removeCommitted() = queue.runExclusive {
        if (fileOperations.delete(pendingFile)) fileOperations.syncDirectory(rootDir)
    }

    /**
     * Gives the size the manifest would have once marked ACKNOWLEDGED, by serializing a copy
     * without touching disk.
     */
    fun acknowledgedSize(manifest: PendingManifest): Long =
        serializePendingManifest(manifest.copy(state = PendingState.ACKNOWLEDGED)).size.toLong()

    private fun sweepStaleTemps() {
        val children = rootDir.listFiles()?.toList().orEmpty()
        // load calls this outside its try block, so more than 64 root entries throws
        // IllegalArgumentException to load's caller.
        require(children.size <= 64) { "too many SDK root artifacts" }
        val temporaries = children
            .filter { it.isFile && it.name.contains("pending-v1") && it.name.endsWith(".tmp") }
        // The first 8 temps in listing order are quarantined, and any beyond 8 are deleted
        // outright.
        temporaries.take(8).forEach(::quarantineFile)
        temporaries.drop(8).forEach { temporary ->
            if (fileOperations.delete(temporary)) fileOperations.syncDirectory(rootDir)
        }
    }

    private fun quarantineFile(file: File) {
        if (!file.exists()) return
        val directory = File(rootDir, QUARANTINE_DIRECTORY).also { child ->
            if (!child.exists() && !child.mkdirs()) throw IOException("failed to create quarantine")
        }
        val destination = File(directory, "corrupt-${UUID.randomUUID()}.artifact")
        fileOperations.moveFile(file, destination)
        // Both directories are synced because the entry leaves the root and appears in quarantine.
        // Pruning afterwards keeps quarantine within its limits.
        fileOperations.syncDirectory(directory)
        fileOperations.syncDirectory(rootDir)
        pruneQuarantine(0L)
    }

    // Deletes the oldest quarantined artifacts until count, size and root budget limits hold.
    private fun pruneQuarantine(reservation: Long) {
        val directory = File(rootDir, QUARANTINE_DIRECTORY)
        val files = directory.listFiles()?.filter(File::isFile)
            ?.sortedWith(NameFallbackComparator(LastModifiedComparator()))?.toMutableList() ?: return
        require(files.size <= 128) { "too many quarantined network ingest artifacts" }
        var bytes = files.sumOf(File::length)
        var deletedAny = false
        var currentRoot = computeStorageBytes(rootDir)
        // A failed delete still drops the file from the list, so the loop ends after at most one
        // pass. Example: six 1 KiB files with the budget met lose the two oldest, leaving 4.
        while (
            files.isNotEmpty() &&
            (files.size > 4 || bytes > 64 * 1024 || currentRoot + reservation > queue.budgetBytes)
        ) {
            val oldest = files.removeAt(0)
            val oldestBytes = oldest.length()
            if (fileOperations.delete(oldest)) {
                bytes -= oldestBytes
                currentRoot -= oldestBytes
                deletedAny = true
            }
        }
        if (deletedAny) fileOperations.syncDirectory(directory)
    }

    private companion object {
        const val QUARANTINE_DIRECTORY = "network-ingest-quarantine"
    }
}

/**
 * Treats the manifest as corrupt only when it cannot be read within 400000 bytes or cannot be
 * parsed. Unlike load, it does not call validate.
 */
private fun File.isCorruptPendingFile(): Boolean {
    return try {
        parsePendingManifest(readBoundedFile(400000))
        false
    } catch (e: Exception) {
        true
    }
}

internal fun File.readBoundedFile(maxBytes: Int): ByteArray {
    require(length() in 1..maxBytes.toLong()) { "pending manifest size is invalid" }
    return inputStream().use { input ->
        // One extra byte detects files that grew beyond the limit after the size check.
        val buffer = ByteArray(maxBytes + 1)
        var offset = 0
        // read may return fewer bytes than requested, so the loop continues until the buffer is
        // full or the stream ends.
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) break
            offset += read
        }
        // Example with maxBytes 400000: a file that grew to 400001 bytes fills the buffer, so
        // offset falls outside the range. A file that shrank to zero also fails.
        require(offset in 1..maxBytes && input.read() < 0) {
            "pending manifest is too large"
        }
        buffer.copyOf(offset)
    }
}

/**
 * Cleans up the SDK root without the store. It isolates leftover temps and a pending manifest that
 * fails to parse, then prunes quarantine by the same limits. It throws IOException whenever a
 * delete, rename or mkdirs fails.
 */
internal fun enforceQuarantineLimits(
    sdkRoot: File,
    maxStorageBytes: Long,
    syncDirectory: (File) -> Unit,
) {
    val quarantine = File(sdkRoot, "network-ingest-quarantine")
    val rootEntries = sdkRoot.listFiles()?.toList() ?: emptyList()
    require(rootEntries.size <= 64) { "too many SDK root artifacts" }
    val pending = rootEntries.filter { file ->
        val name = file.name
        file.isFile && when {
            name == "network-ingest-pending-v1.json" -> file.isCorruptPendingFile()
            name.contains("pending-v1") && name.endsWith(".tmp") -> true
            else -> false
        }
    }
    pending.take(8).forEach { file ->
        if (file.length() > 65536L) {
            if (!file.delete()) throw IOException("failed to remove oversized network ingest artifact")
        } else {
            if (!quarantine.exists() && !quarantine.mkdirs()) {
                throw IOException("failed to create network ingest quarantine")
            }
            if (!file.renameTo(File(quarantine, "corrupt-${UUID.randomUUID()}.artifact"))) {
                throw IOException("failed to isolate network ingest artifact")
            }
            syncDirectory(quarantine)
        }
        syncDirectory(sdkRoot)
    }
    var removedExtra = false
    pending.drop(8).forEach {
        if (!it.delete()) throw IOException("failed to remove excess network ingest artifact")
        removedExtra = true
    }
    if (removedExtra) syncDirectory(sdkRoot)

    val files = quarantine.listFiles()
        ?.filter(File::isFile)
        ?.sortedWith(compareBy(File::lastModified, File::getName))
        ?.toMutableList()
        ?: return
    require(files.size <= 128) { "too many quarantined network ingest artifacts" }

    var bytes = files.sumOf(File::length)
    var rootBytes = computeStorageBytes(sdkRoot)
    var removed = false
    // Oldest quarantined artifacts go first until all limits are met.
    while (files.isNotEmpty() && (
            files.size > 4 ||
                    bytes > 65536L ||
                    rootBytes > maxStorageBytes
            )) {
        // Unlike pruneQuarantine, a failed delete here throws, and the root limit adds no
        // reservation.
        val file = files.removeAt(0)
        val length = file.length()
        if (!file.delete()) throw IOException("failed to prune network ingest quarantine")
        bytes -= length
        rootBytes -= length
        removed = true
    }
    if (removed) syncDirectory(quarantine)
}

/**
 * Sums file sizes in the root and one level below. Batch directories inside reliable-event-queue
 * are read one level deeper. Any other nested directory throws IllegalArgumentException.
 */
internal fun computeStorageBytes(root: File): Long {
    val entries = root.listFiles()?.toList() ?: emptyList()
    require(entries.size <= 64) { "too many SDK root artifacts" }
    var bytes = 0L
    var count = 0
    for (file in entries) {
        if (file.isFile) {
            count += 1
            bytes = CheckedAddition.addExact(bytes, file.length())
        } else if (file.isDirectory) {
            val children = file.listFiles()?.toList() ?: emptyList()
            require(!(file.name == "reliable-event-queue" && children.size > 8256)) {
                "too many reliable queue artifacts"
            }
            for (child in children) {
                if (child.isFile) {
                    count = Math.addExact(count, 1)
                    bytes = CheckedAddition.addExact(bytes, child.length())
                } else if (file.name == "reliable-event-queue" && child.isDirectory &&
                    (child.name.endsWith(".batch") || child.name.endsWith(".batch.tmp"))
                ) {
                    // Batch directories inside the reliable queue may hold only plain files.
                    val batchFiles = child.listFiles()?.toList() ?: emptyList()
                    require(batchFiles.size <= 8192) { "too many reliable batch artifacts" }
                    require(batchFiles.all { it.isFile }) { "unexpected nested SDK storage directory" }
                    count = Math.addExact(count, batchFiles.size)
                    for (batchFile in batchFiles) {
                        bytes = CheckedAddition.addExact(bytes, batchFile.length())
                    }
                } else {
                    throw IllegalArgumentException("unexpected nested SDK storage directory")
                }
                // The count limit is checked after each child as well as after each root entry, so
                // an oversized tree fails before every entry is listed.
                require(count <= 16512) { "too many SDK storage artifacts" }
            }
        }
        require(count <= 16512) { "too many SDK storage artifacts" }
    }
    return bytes
}
