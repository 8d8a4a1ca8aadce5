/*
 * Keeps a small on-disk list of reservation entries in a private directory and makes every change
 * crash-consistent with a temp file, a rollback copy and marker files. Each public operation takes
 * one lock tied to the canonical directory, reads and validates the stored records, drops those
 * older than a day, and rewrites the list only when it changed. A write first stages the new
 * bytes, copies the current state to a rollback file, then renames the stage into place.
 * `recoverTransaction` runs at construction and before each snapshot, so it repairs any
 * interrupted write before records are read. A detected corruption isolates the state file and
 * blocks all later reads.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * The fileOperationHook is called just before each I/O phase, so an exception it throws aborts
 * that phase before any bytes move.
 */
internal class NetworkDiagnosticReservationStore private constructor(
    noBackupRoot: File,
    private val fileOperationHook: (NetworkDiagnosticReservationStoreFileOperation) -> Unit,
) {
    /**
     * Canonicalized so that the lock lookup and every fixed file below resolve against the real
     * directory, not an alias path.
     */
    private val root = File(
        noBackupRoot.canonicalFile,
        "network-diagnostic-reservation-store",
    ).canonicalFile
    val path: String = root.path
    /**
     * Every read, write and recovery synchronizes on this object, so the multi-file steps never
     * interleave within the process.
     */
    private val lock = NetworkDiagnosticReservationCoordinatorRegistry
        .coordinatorFor(root)
    private val stateFile = File(root, "state.v1.json")
    /**
     * Holds a byte copy of the last committed state during a write and is deleted once the new
     * state is durable.
     */
    private val rollbackFile = File(
        root,
        "state.v1.rollback",
    )
    private val tempFile = File(
        root,
        "state.v1.tmp",
    )
    /**
     * Once present, together with the isolated state file, it makes every later read fail with
     * CORRUPT_STATE; nothing here removes it.
     */
    private val corruptionMarker = File(
        root,
        "corruption.blocked",
    )
    /**
     * Written only when a directory sync fails after the rename; its presence tells recovery to
     * restore the rollback copy.
     */
    private val pendingMarker = File(
        root,
        "transaction.v1.pending",
    )
    private val isolatedStateFile = File(
        root,
        "isolated-state.v1.bin",
    )

    /**
     * Construction repairs any half-finished write and drops a leftover stage file; failures other
     * than store exceptions are wrapped as storage-unavailable and thrown from the constructor.
     */
    init {
        try {
            synchronized(lock) {
                ensureStoreDirectory(root)
                recoverTransaction()
                deleteTempFile()
            }
        } catch (exception: NetworkDiagnosticReservationStoreException) {
            throw exception
        } catch (exception: Exception) {
            throw storageUnavailable(exception)
        }
    }

    /**
     * Re-appending an identical record with an existing id succeeds without a write, so retries
     * are idempotent; the same id with different content fails with CONFLICTING_RECORD.
     */
    fun append(record: ReservationEntry, nowEpochMillis: Long): Result<Unit> {
        return runStoreBlock {
            synchronized(lock) {
                checkRecordTimestamp(record, nowEpochMillis)
                val records = pruneStaleRecords(
                    records = readRecords(nowEpochMillis),
                    nowEpochMillis = nowEpochMillis,
                ).toMutableList()
                records.firstOrNull { it.reservationId == record.reservationId }?.let { existing ->
                    if (existing != record) {
                        failStore(NetworkDiagnosticReservationStoreFailureReason.CONFLICTING_RECORD)
                    }
                    return@runStoreBlock
                }
                // Capacity is counted after stale records are pruned, so the 129th live record is
                // refused, while expired ones free their slots.
                if (records.size >= 128) {
                    failStore(NetworkDiagnosticReservationStoreFailureReason.CAPACITY_EXCEEDED)
                }
                records += record
                writeRecordsAtomically(records)
            }
        }
    }

    /**
     * The returned function does the work only when invoked, and its failures are thrown from that
     * call rather than returned as a Result; unlike snapshot, it does not run recovery first.
     */
    fun reconcile(nowEpochMillis: Long): () -> Unit {
        return {
            synchronized(lock) {
                val records = readRecords(nowEpochMillis)
                val pruned = pruneStaleRecords(records, nowEpochMillis)
                if (pruned != records) {
                    writeRecordsAtomically(pruned)
                }
            }
        }
    }

    fun snapshot(nowEpochMillis: Long): Result<ReservationRecords> {
        return runStoreBlock {
            synchronized(lock) {
                // Recovery runs before reading because a pending marker would otherwise make
                // readRecords fail with STORAGE_UNAVAILABLE.
                recoverTransaction()
                val records = readRecords(nowEpochMillis)
                val pruned = pruneStaleRecords(records, nowEpochMillis)
                if (pruned != records) {
                    writeRecordsAtomically(pruned)
                }
                ReservationRecords.create(pruned)
            }
        }
    }

    /**
     * Keeps the directory path out of logged or printed output.
     */
    override fun toString(): String = "NetworkDiagnosticReservationStore(<redacted>)"

    private fun writeRecordsAtomically(records: List<ReservationEntry>) {
        val encoded = encodeReservationStore(records)
        // Checked before any file is touched, so an oversized list leaves the committed state
        // unchanged.
        if (encoded.size > 65536) {
            failStore(NetworkDiagnosticReservationStoreFailureReason.CAPACITY_EXCEEDED)
        }
        try {
            deleteArtifact(tempFile)
            fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.WRITE)
            FileOutputStream(tempFile).use { output ->
                output.write(encoded)
                fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.FILE_SYNC)
                output.fd.sync()
            }
            restrictToOwner(tempFile)
            // The rollback copy must be durable before the rename, so that a crash at any later
            // step still leaves a prior state to restore.
            commitStagedState()
            fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.REPLACE)
            moveState(tempFile, stateFile)
            // If the rename cannot be made durable, the pending marker is written first, so that a
            // crash during the restore is finished by recoverTransaction on the next open or
            // snapshot.
            try {
                syncDirectory()
            } catch (exception: Exception) {
                try {
                    markRollbackRequired()
                } finally {
                    fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.RESTORE)
                    restoreRollback()
                    clearPendingMarker()
                }
                throw exception
            }
            // Rollback removal is best effort; a leftover copy next to a valid state file is
            // deleted by recovery.
            deleteRollbackFile()
        } catch (exception: NetworkDiagnosticReservationStoreException) {
            throw exception
        } catch (exception: Exception) {
            throw storageUnavailable(exception)
        } finally {
            // Runs on success and failure alike; after a successful rename the temp file is
            // already gone and this is a no-op.
            runCatching { deleteArtifact(tempFile) }
        }
    }

    /**
     * Deletes, rewrites in place and fsyncs; there is no rename step, so the file may briefly be
     * partial.
     */
    private fun writeFileAtomically(file: File, text: String) {
        deleteArtifact(file)
        FileOutputStream(file).use { output ->
            output.write(text.toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        restrictToOwner(file)
        syncParentDirectory()
    }

    private fun deleteRollbackFile() {
        runCatching {
            deleteArtifact(rollbackFile)
            syncParentDirectory()
        }
    }

    private fun clearPendingMarker() {
        deleteArtifact(pendingMarker)
        syncParentDirectory()
    }

    /**
     * The marker is written before the state moves aside, so a crash between the two still leaves
     * reads blocked.
     */
    private fun markCorrupt() {
        writeFileAtomically(corruptionMarker, "corrupt_state\n")
        if (ArtifactInspector.inspect(stateFile) == NetworkDiagnosticReservationArtifactKind.REGULAR_FILE) {
            deleteArtifact(isolatedStateFile)
            moveState(stateFile, isolatedStateFile)
            restrictToOwner(isolatedStateFile)
            syncParentDirectory()
        }
    }

    private fun markRollbackRequired() {
        writeFileAtomically(pendingMarker, "rollback_required\n")
    }

    /**
     * With no committed state, no rollback copy is made; a later restore then deletes the new
     * state, returning the store to empty.
     */
    private fun commitStagedState() {
        deleteArtifact(rollbackFile)
        when (ArtifactInspector.inspect(stateFile)) {
            NetworkDiagnosticReservationArtifactKind.MISSING -> return
            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> Unit
            else -> throw IOException("invalid committed state artifact")
        }
        FileOutputStream(rollbackFile).use { output ->
            FileInputStream(stateFile).use { input -> input.copyTo(output) }
            output.fd.sync()
        }
        restrictToOwner(rollbackFile)
        syncParentDirectory()
    }

    /**
     * Marker checks come first: corruption blocks permanently, while a pending marker fails only
     * until recovery clears it.
     */
    private fun readRecords(nowEpochMillis: Long): List<ReservationEntry> {
        if (
            ArtifactInspector.inspect(corruptionMarker) !=
            NetworkDiagnosticReservationArtifactKind.MISSING ||
            ArtifactInspector.inspect(isolatedStateFile) !=
            NetworkDiagnosticReservationArtifactKind.MISSING
        ) {
            failStore(NetworkDiagnosticReservationStoreFailureReason.CORRUPT_STATE)
        }
        if (
            ArtifactInspector.inspect(pendingMarker) !=
            NetworkDiagnosticReservationArtifactKind.MISSING
        ) {
            failStore(NetworkDiagnosticReservationStoreFailureReason.STORAGE_UNAVAILABLE)
        }
        return when (ArtifactInspector.inspect(stateFile)) {
            NetworkDiagnosticReservationArtifactKind.MISSING -> emptyList()
            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> {
                val rawSize = stateFile.length()
                // A zero-length file or one over 65536 bytes (the write limit) cannot be a valid
                // encoding and is isolated as corrupt.
                if (rawSize <= 0L || rawSize >= 65537L) {
                    markCorrupt()
                    failStore(NetworkDiagnosticReservationStoreFailureReason.CORRUPT_STATE)
                }
                val raw = try {
                    fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.READ)
                    readBytesLimited(stateFile, 65536)
                } catch (exception: NetworkDiagnosticReservationStoreException) {
                    throw exception
                } catch (exception: Exception) {
                    throw storageUnavailable(exception)
                }
                // A null result from decoding means the bytes did not parse into valid records,
                // which is treated the same as a bad size.
                val records = decodeReservationRecords(raw, nowEpochMillis)
                if (records == null) {
                    markCorrupt()
                    failStore(NetworkDiagnosticReservationStoreFailureReason.CORRUPT_STATE)
                }
                records
            }
            else -> {
                markCorrupt()
                failStore(NetworkDiagnosticReservationStoreFailureReason.CORRUPT_STATE)
            }
        }
    }

    private fun pruneStaleRecords(
        records: List<ReservationEntry>,
        nowEpochMillis: Long,
    ): List<ReservationEntry> {
        // Allowed clock skew: five minutes into the future
        val acceptedFuture = nowEpochMillis.saturatingAdd(
            300000L,
        )
        // Records older than one day are dropped
        val oldest = nowEpochMillis.saturatingSubtract(
            86400000L,
        )
        // A stored timestamp beyond the skew window fails the whole read as CORRUPT_STATE, but,
        // unlike a decode failure, it does not isolate the file.
        records.forEach { record ->
            if (record.timestampMillis > acceptedFuture) {
                failStore(NetworkDiagnosticReservationStoreFailureReason.CORRUPT_STATE)
            }
        }
        // Example: now = 100000000 keeps timestamps from 13600000 up to 100300000; saturating
        // arithmetic keeps values near the Long limits from wrapping.
        return records.filter { it.timestampMillis >= oldest }
    }

    /**
     * Decides from which of the marker, rollback and state files exist; any of them present as
     * something other than a regular file aborts with IOException.
     */
    private fun recoverTransaction() {
        when (ArtifactInspector.inspect(pendingMarker)) {
            NetworkDiagnosticReservationArtifactKind.MISSING -> {
                when (ArtifactInspector.inspect(rollbackFile)) {
                    NetworkDiagnosticReservationArtifactKind.MISSING -> return
                    NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> {
                        when (ArtifactInspector.inspect(stateFile)) {
                            // Both files present without a marker means a crash came before the
                            // rename or after the sync, and either way the state file is whole.
                            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> deleteRollbackFile()
                            // A missing state with a rollback copy is restored by moving the copy
                            // back.
                            NetworkDiagnosticReservationArtifactKind.MISSING -> {
                                fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.RESTORE)
                                moveState(rollbackFile, stateFile)
                                syncParentDirectory()
                            }
                            else -> throw IOException("invalid committed state artifact")
                        }
                    }
                    else -> throw IOException("invalid rollback artifact")
                }
            }
            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> {
                when (ArtifactInspector.inspect(rollbackFile)) {
                    // With no rollback copy there was no prior state to restore, so only the
                    // directory is synced before the marker is cleared.
                    NetworkDiagnosticReservationArtifactKind.MISSING -> {
                        fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.DIRECTORY_SYNC)
                        syncParentDirectory()
                    }
                    NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> {
                        fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.RESTORE)
                        restoreRollback()
                    }
                    else -> throw IOException("invalid rollback artifact")
                }
                // The marker is cleared only after the restore or sync succeeded, so a failure
                // here leaves it for the next attempt.
                clearPendingMarker()
            }
            else -> throw IOException("invalid transaction marker artifact")
        }
    }

    /**
     * Directories and other special kinds are refused rather than removed, so a fixed name held by
     * a directory stops the operation.
     */
    private fun deleteArtifact(file: File) {
        when (ArtifactInspector.inspect(file)) {
            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE,
            NetworkDiagnosticReservationArtifactKind.SYMBOLIC_LINK -> ArtifactInspector.remove(file)
            NetworkDiagnosticReservationArtifactKind.MISSING -> Unit
            else -> throw IOException("invalid fixed artifact")
        }
    }

    private fun deleteTempFile() {
        deleteArtifact(tempFile)
    }

    /**
     * Incoming records use the same five-minute skew as stored ones but fail as INVALID_RECORD, so
     * a caller error is not reported as corruption.
     */
    private fun checkRecordTimestamp(
        record: ReservationEntry,
        nowEpochMillis: Long,
    ) {
        val acceptedFuture = nowEpochMillis.saturatingAdd(
            300000L,
        )
        if (record.timestampMillis > acceptedFuture) {
            failStore(NetworkDiagnosticReservationStoreFailureReason.INVALID_RECORD)
        }
    }

    /**
     * Moving the copy back replaces the new state; with no copy the new state is deleted.
     */
    private fun restoreRollback() {
        when (ArtifactInspector.inspect(rollbackFile)) {
            NetworkDiagnosticReservationArtifactKind.MISSING -> deleteArtifact(stateFile)
            NetworkDiagnosticReservationArtifactKind.REGULAR_FILE -> moveState(rollbackFile, stateFile)
            else -> throw IOException("invalid rollback artifact")
        }
        syncParentDirectory()
    }

    private fun syncDirectory() {
        fileOperationHook.invoke(NetworkDiagnosticReservationStoreFileOperation.DIRECTORY_SYNC)
        syncParentDirectory()
    }

    /**
     * Despite the name, it fsyncs the store directory itself, which makes the renames and
     * deletions inside it durable; off Android it does nothing.
     */
    private fun syncParentDirectory() {
        if (!isAndroidRuntime()) return
        val descriptor = Os.open(root.absolutePath, OsConstants.O_RDONLY, 0)
        try {
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    internal companion object {
        /**
         * Construction work runs here, so this call may throw
         * NetworkDiagnosticReservationStoreException instead of returning a Result.
         */
        fun create(
            noBackupRoot: File,
            fileOperationHook: (NetworkDiagnosticReservationStoreFileOperation) -> Unit,
        ) = NetworkDiagnosticReservationStore(noBackupRoot, fileOperationHook)
    }
}
