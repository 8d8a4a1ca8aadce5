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
     * An unreadable, oversized or invalid manifest is quarantined and null is returned, so it is
     * not retried on every load.
     */
    fun load(): PendingManifest? = queue.runExclusive {
        sweepStaleTemps()
        if (!pendingFile.isFile) return@runExclusive null
        try {
            val bytes = readFileCapped(pendingFile, 400000)
            val manifest = decodeManifest(bytes)
            manifest.validate()
            manifest
        } catch (throwable: Throwable) {
            quarantineFile(pendingFile)
            null
        }
    }

    fun persist(
        manifest: PendingManifest,
        reservationAfterCommit: Long = 0L,
    ) = queue.runExclusive {
        val bytes = encodeManifest(manifest)
        // Pruning first lets freed quarantine space count toward the check below, which throws
        // IllegalStateException if the budget is still exceeded.
        pruneQuarantine(bytes.size.toLong() + reservationAfterCommit)
        check(bytes.size.toLong() + directorySize(rootDir) + reservationAfterCommit <= queue.budgetBytes) {
            "pending manifest exceeds the shared SDK root budget"
        }
        val temp = File(rootDir, ".network-ingest-pending-v1.tmp")
        try {
            fileOperations.writeBytes(temp, bytes)
            // Write-then-move replaces pendingFile whole; the receipt is reserved only after the
            // directory sync.
            fileOperations.moveFile(temp, pendingFile)
            fileOperations.syncDirectory(rootDir)
            if (reservationAfterCommit > 0L) queue.reserveReceipt(reservationAfterCommit)
        } finally {
            // Only a failure before the move leaves temp behind, and it is removed here.
            if (temp.exists() && fileOperations.delete(temp)) fileOperations.syncDirectory(rootDir)
        }
    }

    fun removeCommitted() = queue.runExclusive {
        if (fileOperations.delete(pendingFile)) fileOperations.syncDirectory(rootDir)
    }

    /**
     * Byte size the manifest would have if rewritten as ACKNOWLEDGED.
     */
    fun acknowledgedSize(manifest: PendingManifest): Long =
        encodeManifest(manifest.copy(state = PendingState.ACKNOWLEDGED)).size.toLong()

    private fun sweepStaleTemps() {
        val children = rootDir.listFiles()?.toList().orEmpty()
        // Runs outside load's try, so more than 64 entries makes load throw instead of returning
        // null.
        require(children.size <= 64) { "too many SDK root artifacts" }
        val temporaries = children
            .filter { it.isFile && it.name.contains("pending-v1") && it.name.endsWith(".tmp") }
        // The first 8 stale temporaries are kept in quarantine; any beyond that are deleted.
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
        var currentRoot = directorySize(rootDir)
        while (
            files.isNotEmpty() &&
            (files.size > 4 || bytes > 64 * 1024 || currentRoot + reservation > queue.budgetBytes)
        ) {
            // Removed from the list even if the delete fails, so the loop always ends.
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
