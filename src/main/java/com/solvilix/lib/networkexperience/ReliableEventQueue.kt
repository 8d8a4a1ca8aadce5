/*
 * Keeps encoded events durably on disk under the SDK root until they are acknowledged, expire or
 * are evicted to stay within byte, count and disk budgets. Each event is one file whose name
 * carries its sequence, enqueue time, storage ID and SHA-256 digest, so a scan can rebuild the
 * queue and reject damaged files without any index. Batches are written into a hidden staging
 * directory, synced, then renamed into place, so a batch appears either whole or not at all. Named
 * batches add a two-step prepare/commit with a transaction ID, and repeating a step returns the
 * stored outcome. Every public operation locks the shared coordinator, whose elapsedNanos value is
 * added to disk usage in budget checks.
 */
package com.solvilix.lib.networkexperience

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.math.max

class ReliableEventQueue private constructor(
  val sdkRoot: File,
  private val configuration: ReliableEventQueueConfiguration,
  private val storageIdFactory: () -> String,
  private val clock: () -> Long,
  private val fixedNowMillis: Long?,
  private val fileOps: FileOperations,
  private val coordinator: ProbeState,
) {
  /**
   * Holds every batch directory and loose event file; scans only look one level deep plus one
   * level inside each batch directory.
   */
  private val queueDir = File(sdkRoot, "reliable-event-queue")

  val budgetBytes: Long
    get() = configuration.totalDiskMaxBytes

  /**
   * Startup recovery, in order: create directories, run quarantine limits on the root, clear stale
   * artifacts during the scan, drop expired events, drop a prepared batch if the whole root is
   * over its disk budget, then evict the oldest events until all budgets hold.
   */
  init {
    synchronized(coordinator) {
      sdkRoot.createDirectory()
      enforceQuarantineLimits(sdkRoot, configuration.totalDiskMaxBytes, fileOps::syncDirectory)
      queueDir.createDirectory()
      val initialEvents = scanEvents(true).toMutableList()
      evictExpired(initialEvents, now())
      dropOversizedBatch()
      evictToBudget(initialEvents)
    }
  }

  // Reads all committed events; with collectStale, damaged files and abandoned batch directories are removed.
  private fun scanEvents(collectStale: Boolean): List<StoredFile> {
    // A missing or unreadable directory yields an empty list, so a fresh queue scans as empty.
    val children = queueDir.listFiles()?.toList().orEmpty()
    require(children.size <= 8256) {
      "too many reliable queue artifacts"
    }
    val result = mutableListOf<StoredFile>()
    val staleFiles = mutableListOf<File>()
    val recoveryArtifacts = mutableListOf<File>()
    // The artifact count starts with the top-level entries and grows by each batch directory's
    // size; the scan fails fast once it passes the larger limit.
    var observedArtifacts = children.size
    children.forEach { child ->
      when {
        // Branch order matters: a prepared named batch name also ends in ".batch.tmp", so it must
        // be matched here before the general staging branch below would delete it. A prepared
        // batch that fails validation is removed when collectStale is set, and its events are
        // never added to the result, so they stay invisible until commit.
        child.isDirectory && preparedTmpPattern.matches(child.name) -> {
          if (runCatching { readNamedBatch(child) }.isFailure && collectStale) {
            recoveryArtifacts += child
          }
          observedArtifacts += child.listFiles()?.size ?: 0
          require(observedArtifacts <= 16448) {
            "too many reliable queue recovery artifacts"
          }
        }
        // Any other staging directory is left over from an enqueue that never reached its rename,
        // so it holds no committed data and is discarded.
        child.isDirectory && child.name.endsWith(".batch.tmp") -> {
          if (collectStale) recoveryArtifacts += child
        }
        // Committed plain and named batches are read file by file; a damaged file is dropped on
        // its own without discarding the rest of the batch.
        child.isDirectory && (batchFilePattern.matches(child.name) || namedBatchPattern.matches(child.name)) -> {
          val names = child.listFiles()?.toList().orEmpty()
          require(names.size <= 8192) {
            "reliable event batch exceeds record limit"
          }
          observedArtifacts += names.size
          require(observedArtifacts <= 16448) {
            "too many reliable queue recovery artifacts"
          }
          names.forEach { file ->
            if (file.isFile) {
              val stored = readStoredFile(file)
              if (stored == null) {
                if (collectStale) staleFiles += file
              } else {
                result += stored
              }
            }
          }
          // An empty committed directory remains when all its events were deleted but the
          // directory itself was not, and it is cleaned up here.
          if (names.isEmpty() && collectStale) recoveryArtifacts += child
        }
        // A loose ".tmp" file is an unfinished write and never counts as an event.
        child.isFile && child.name.endsWith(".tmp") -> if (collectStale) staleFiles += child
        child.isFile -> {
          val stored = readStoredFile(child)
          if (stored == null) {
            if (collectStale) staleFiles += child
          } else {
            result += stored
          }
        }
      }
    }
    deleteFiles(staleFiles)
    recoveryArtifacts.forEach { artifact -> deleteArtifact(artifact, syncQueueDir = true) }
    // Ordering by sequence makes the list oldest first, which both delivery and eviction rely on;
    // enqueue time and storage ID only break ties between equal sequences.
    return result.sortedWith(compareBy(StoredFile::sequence, StoredFile::enqueuedAtMillis, StoredFile::storageId))
  }

  fun enqueue(bytes: List<ByteArray>): PreparedBatchResult {
    // Payloads are validated and copied before the lock is taken, so later changes to the caller's
    // arrays cannot change what is written.
    val payloads = copyPayloads(bytes)
    synchronized(coordinator) {
      val enqueuedAt = now()
      val files = scanEvents(true).toMutableList()
      evictExpired(files, enqueuedAt)
      val incomingBytes = payloads.sumOf(ByteArray::size).toLong()
      // Evictions are only planned here; they are deleted after the new batch is committed, so a
      // failed write never loses older events.
      val evictions = planEvictionsGuarded(files, incomingBytes, payloads.size)
      val firstSequence = nextSequence(files)
      // Ensures the last sequence in the batch fits in a Long; for example 3 payloads need
      // firstSequence <= Long.MAX_VALUE - 2.
      check(firstSequence <= Long.MAX_VALUE - (payloads.size - 1)) {
        "reliable queue sequence exhausted"
      }
      // The set starts with all stored IDs, so add() rejects a candidate that clashes with a
      // stored event or with an earlier ID in the same batch.
      val unavailableStorageIds = files.mapTo(HashSet(), StoredFile::storageId)
      val storageIds = payloads.map {
        storageIdFactory().also { candidate ->
          require(storageIdPattern.matches(candidate)) { "storage ID is not file-safe" }
          require(unavailableStorageIds.add(candidate)) { "storage ID is not unique" }
        }
      }
      val batchId = UUID.randomUUID().toString().lowercase(Locale.US)
      // The leading dot and ".batch.tmp" suffix make a scan treat this directory as a discardable
      // staging artifact until the rename below.
      val stagedDir = File(queueDir, ".$batchId.batch.tmp")
      val committedDir = File(queueDir, "v1-batch-$batchId.batch")
      var committed = false
      try {
        stagedDir.createDirectory()
        payloads.forEachIndexed { index, payload ->
          val sequence = firstSequence + index
          val name = formatEventFileName(sequence, enqueuedAt, storageIds[index], payload.sha256Hex())
          fileOps.writeBytes(
            File(stagedDir, name),
            payload,
          )
        }
        // Syncing the staging directory before the rename, and the queue directory after it, makes
        // the file contents and the rename durable in that order.
        fileOps.syncDirectory(stagedDir)
        fileOps.moveFile(stagedDir, committedDir)
        fileOps.syncDirectory(queueDir)
        committed = true
        deleteEvents(evictions)
      } catch (failure: Throwable) {
        if (stagedDir.exists()) deleteArtifact(stagedDir, syncQueueDir = true)
        if (committed && committedDir.exists()) evictIfOverBudget()
        throw failure
      }
      if (stagedDir.exists()) deleteArtifact(stagedDir, syncQueueDir = true)
      if (committedDir.exists()) evictIfOverBudget()
      // Returns the new storage IDs in payload order together with the number of older events
      // evicted to make room.
      return PreparedBatchResult.factory.create(storageIds, evictions.size)
    }
  }

  /**
   * Returns events oldest first without deleting them; delivery is confirmed separately through
   * acknowledge.
   */
  fun peekBatch(maxCount: Int, maxBytes: Long): List<StorageRecord> = synchronized(coordinator) {
    require(maxCount > 0) { "maxCount must be positive" }
    require(maxBytes > 0) { "maxBytes must be positive" }
    val files = scanEvents(true).toMutableList()
    evictExpired(files, now())
    val result = mutableListOf<StorageRecord>()
    var used = 0L
    for (stored in files) {
      // Stops at the first event that would exceed maxBytes rather than skipping it, keeping
      // order. With maxBytes 100 and events of 60 then 50 bytes, only the first is returned; if
      // the oldest event alone is larger than maxBytes, the result is empty.
      if (result.size == maxCount || used + stored.payloadBytes > maxBytes) break
      val payload = stored.file.readBytes()
      result += StorageRecord(stored.storageId, payload)
      used += payload.size
    }
    result
  }

  fun acknowledge(storageIds: List<String>) {
    synchronized(coordinator) {
      val files = scanEvents(true).toMutableList()
      evictExpired(files, now())
      // Expiry and stale cleanup still run for an empty list; IDs that match no stored event are
      // ignored.
      if (storageIds.isEmpty()) return
      val acknowledged = storageIds.toHashSet()
      deleteEvents(files.filter { acknowledged.contains(it.storageId) })
    }
  }

  fun appendNamedBatch(transactionId: String, bytes: List<ByteArray>): List<String> {
    val canonicalId = canonicalTransactionId(transactionId)
    val payloads = copyPayloads(bytes)
    synchronized(coordinator) {
      val files = scanEvents(true).toMutableList()
      val enqueuedAt = now()
      evictExpired(files, enqueuedAt)
      // A repeated call for an already committed transaction must carry the same payloads, and it
      // then returns the stored IDs instead of writing again.
      findCommittedBatch(canonicalId)?.let { committed ->
        verifyNamedBatch(committed.directory, committed.count, payloads)
        return readNamedBatch(committed.directory).map(StoredFile::storageId)
      }
      val preparedDirs = listPreparedBatches()
      val preparedDir = preparedDirs.singleOrNull()
      if (preparedDir == null) {
        // singleOrNull is also null for two or more prepared batches, so this check separates
        // "none" from an invalid state.
        check(preparedDirs.isEmpty()) { "multiple named batches are invalid" }
        val incomingBytes = payloads.sumOf(ByteArray::size).toLong()
        // A prepared batch evicts nothing, so it is rejected outright when it cannot fit; room for
        // it is made only at commit.
        if (incomingBytes > configuration.maxBytes) {
          throw ReliableEventQueueFullException()
        }
        val totalDiskBytes = try {
          // Disk usage, incoming bytes and coordinator.elapsedNanos are summed with overflow
          // checks, and an overflow is reported as a full queue.
          CheckedAddition.addExact(CheckedAddition.addExact(measureDiskUsage(sdkRoot), incomingBytes), coordinator.elapsedNanos)
        } catch (e: ArithmeticException) {
          throw ReliableEventQueueFullException()
        }
        if (totalDiskBytes > configuration.totalDiskMaxBytes) {
          throw ReliableEventQueueFullException()
        }
        // Sequences also account for prepared batches, so a prepared batch and later enqueues
        // never share numbers.
        val firstSequence = nextSequence(files)
        check(firstSequence <= Long.MAX_VALUE - (payloads.size - 1)) {
          "reliable queue sequence exhausted"
        }
        val unavailableIds = files.mapTo(HashSet(), StoredFile::storageId)
        val ids = payloads.map {
          storageIdFactory().also { candidate ->
            require(storageIdPattern.matches(candidate)) { "storage ID is not file-safe" }
            require(unavailableIds.add(candidate)) { "storage ID is not unique" }
          }
        }
        // The staging name uses a fresh random UUID, so a crash here leaves only a directory that
        // the next scan deletes.
        val staged = File(queueDir, ".${UUID.randomUUID()}.batch.tmp")
        val prepared = File(queueDir, preparedBatchName(canonicalId))
        try {
          staged.createDirectory()
          payloads.forEachIndexed { index, payload ->
            val sequence = firstSequence + index
            val name = formatEventFileName(sequence, enqueuedAt, ids[index], payload.sha256Hex())
            fileOps.writeBytes(File(staged, name), payload)
          }
          fileOps.syncDirectory(staged)
          fileOps.moveFile(staged, prepared)
          fileOps.syncDirectory(queueDir)
        } finally {
          // Runs on success and failure alike; after a successful rename the staging directory no
          // longer exists and nothing is deleted.
          if (staged.exists()) deleteArtifact(staged, syncQueueDir = true)
        }
        return ids.toList()
      }
      // Only one transaction can be prepared at a time; a different ID fails until the existing
      // one is committed or removed.
      check(preparedDir.name == preparedBatchName(canonicalId)) {
        "another named batch is already prepared"
      }
      // A retried prepare must match the stored payloads in count and in sequence order.
      verifyNamedBatch(preparedDir, payloads.size, payloads)
      return readNamedBatch(preparedDir).map(StoredFile::storageId)
    }
  }

  fun getPreparedBatch(): StorageTransaction? {
    synchronized(coordinator) {
      // The scan runs only to clear stale artifacts first; its result is not needed.
      scanEvents(true)
      val preparedDirs = listPreparedBatches()
      check(preparedDirs.size <= 1) { "multiple named batches are invalid" }
      val preparedDir = preparedDirs.singleOrNull() ?: return null
      // The transaction ID is taken from the directory name's capture group, and payloads are read
      // in sequence order.
      val match = requireNotNull(preparedTmpPattern.matchEntire(preparedDir.name))
      val transactionId = match.groupValues[1]
      val events = readNamedBatch(preparedDir)
      return StorageTransaction.FACTORY.create(
        transactionId = transactionId,
        storageIds = events.map(StoredFile::storageId),
        payloads = events.map { it.file.readBytes() },
      )
    }
  }

  // Publishes the prepared named batch, or reports the outcome of an earlier commit of the same transaction.
  fun commitNamedBatch(transactionId: String): PreparedBatchResult {
    // Rejects malformed IDs before taking the lock.
    val canonicalId = canonicalTransactionId(transactionId)
    synchronized(coordinator) {
      val files = scanEvents(true).toMutableList()
      evictExpired(files, now())
      val committedBatch = findCommittedBatch(canonicalId)
      if (committedBatch == null) {
        val preparedDir = File(queueDir, preparedBatchName(canonicalId))
        // Committing requires a prior appendNamedBatch with the same ID.
        check(preparedDir.isDirectory) { "named batch is not prepared" }
        val events = readNamedBatch(preparedDir)
        // The stored events do not include the prepared batch, so eviction is planned as if its
        // events were arriving now.
        val evictions = planEvictions(files, events.sumOf(StoredFile::payloadBytes), events.size)
        // The committed name records the event count and eviction count, so a retried commit can
        // report the same result from the name alone.
        val committedDir = File(queueDir, committedBatchName(canonicalId, events.size, evictions.size))
        var moved = false
        try {
          fileOps.moveFile(preparedDir, committedDir)
          moved = true
          fileOps.syncDirectory(queueDir)
          deleteEvents(evictions)
        } catch (failure: Throwable) {
          if (moved && committedDir.exists()) evictIfOverBudget()
          throw failure
        }
        if (committedDir.exists()) evictIfOverBudget()
        return PreparedBatchResult.factory.create(events.map(StoredFile::storageId), evictions.size)
      }
      // Repeat commit: the result is rebuilt from the directory, and a batch that has lost events
      // since commit fails the count check.
      val events = readNamedBatch(committedBatch.directory)
      check(events.size == committedBatch.count) { "named committed batch is incomplete" }
      return PreparedBatchResult.factory.create(events.map(StoredFile::storageId), committedBatch.evictedCount)
    }
  }

  fun reserveReceipt(bytes: Long) {
    synchronized(coordinator) {
      // The reserved amount is kept in coordinator.elapsedNanos and is added to disk usage by
      // every later budget check until recovery is claimed or released.
      require(bytes >= 0L)
      check(measureDiskUsage(sdkRoot) + bytes <= configuration.totalDiskMaxBytes) {
        "reliable upload receipt exceeds the shared SDK root budget"
      }
      coordinator.elapsedNanos = bytes
    }
  }

  /**
   * Acts as a single-holder flag on the shared coordinator: the first caller gets true and later
   * callers get false until releaseRecovery; claiming also clears the reserved amount.
   */
  fun tryClaimRecovery(): Boolean = synchronized(coordinator) {
    if (coordinator.finished) false else {
      coordinator.finished = true
      coordinator.elapsedNanos = 0L
      true
    }
  }

  fun releaseRecovery() {
    synchronized(coordinator) {
      coordinator.finished = false
      coordinator.elapsedNanos = 0L
    }
  }

  /**
   * Runs the operation under the same lock as the queue's own methods, so it cannot interleave
   * with them.
   */
  fun <T> runExclusive(operation: () -> T): T = synchronized(coordinator) { operation() }

  private fun copyPayloads(value: List<ByteArray>): List<ByteArray> {
    // Bounds: 1 to 8192 payloads per batch and 1 to 16384 bytes per payload; an empty list or
    // empty payload is rejected.
    require(value.isNotEmpty()) { "reliable event batch must not be empty" }
    require(value.size <= 8192) { "reliable event batch exceeds record limit" }
    return value.map { payload ->
      require(payload.isNotEmpty()) { "encoded event must not be empty" }
      require(payload.size <= 16384) {
        "encoded event exceeds Contract v1 limit"
      }
      payload.copyOf()
    }
  }

  private fun readStoredFile(file: File): StoredFile? {
    if (!file.name.endsWith(".event")) return null
    // Storage IDs allow letters, digits and '-', but never '_', so splitting on '_' gives exactly
    // five fields for a valid name.
    val parts = file.name.substringBeforeLast(".event").split('_')
    if (parts.size != 5 || parts[0] != "v1") return null
    // Sequences start at 1, so zero or a negative value marks the file as invalid.
    val sequence = parts[1].toLongOrNull()?.takeIf { it > 0L } ?: return null
    val enqueuedAt = parts[2].toLongOrNull()?.takeIf { it >= 0L } ?: return null
    val storageId = parts[3].takeIf(storageIdPattern::matches) ?: return null
    val digest = parts[4].takeIf(payloadDigestPattern::matches) ?: return null
    // The length is checked before reading, so an oversized file is never loaded into memory.
    val fileLength = file.length()
    if (fileLength !in 1..16384L) return null
    val payload = try {
      file.readBytes()
    } catch (e: IOException) {
      return null
    }
    // A digest mismatch means a torn or altered write; the file is reported as damaged and the
    // caller decides whether to delete it.
    if (payload.size !in 1..16384 || payload.sha256Hex() != digest) return null
    return StoredFile(file, sequence, enqueuedAt, storageId, payload.size.toLong())
  }

  private fun planEvictions(
    files: List<StoredFile>,
    incomingBytes: Long,
    incomingCount: Int,
  ): List<StoredFile> {
    // Sizes the planned evictions oldest first. Example: maxBytes 1000, stored files of 400, 300
    // and 200 bytes, and 250 incoming: 900 + 250 exceeds 1000, so the 400-byte file is evicted,
    // leaving 500 + 250 = 750, and no more are taken.
    if (incomingBytes > configuration.maxBytes || incomingCount > 8192) {
      throw ReliableEventQueueFullException()
    }
    if (measureDiskUsage(sdkRoot) + coordinator.elapsedNanos > configuration.totalDiskMaxBytes) {
      throw ReliableEventQueueFullException()
    }
    // Once the budget holds it stays held, because the totals only decrease, so the remaining
    // files are skipped.
    var usedBytes = files.sumOf(StoredFile::payloadBytes)
    var usedCount = files.size
    val evictions = mutableListOf<StoredFile>()
    files.forEach { file ->
      if (usedBytes + incomingBytes <= configuration.maxBytes && usedCount + incomingCount <= 8192) {
        return@forEach
      }
      evictions += file
      usedBytes -= file.payloadBytes
      usedCount -= 1
    }
    // Still over budget after evicting everything means the incoming batch cannot fit.
    if (usedBytes + incomingBytes > configuration.maxBytes ||
      usedCount + incomingCount > 8192
    ) {
      throw ReliableEventQueueFullException()
    }
    return evictions
  }

  private fun planEvictionsGuarded(
    files: List<StoredFile>,
    incomingBytes: Long,
    incomingCount: Int,
  ): List<StoredFile> {
    if (incomingBytes > configuration.maxBytes || incomingCount > 8192) {
      throw ReliableEventQueueFullException()
    }
    // Unlike planEvictions, the disk check here includes the incoming bytes and uses
    // overflow-checked addition.
    val storedDiskBytes = measureDiskUsage(sdkRoot)
    val totalDiskBytes = try {
      CheckedAddition.addExact(CheckedAddition.addExact(storedDiskBytes, incomingBytes), coordinator.elapsedNanos)
    } catch (e: ArithmeticException) {
      throw ReliableEventQueueFullException()
    }
    if (totalDiskBytes > configuration.totalDiskMaxBytes) {
      throw ReliableEventQueueFullException()
    }
    var usedBytes = files.sumOf(StoredFile::payloadBytes)
    var usedCount = files.size
    val evictions = mutableListOf<StoredFile>()
    files.forEach { file ->
      if (usedBytes + incomingBytes <= configuration.maxBytes && usedCount + incomingCount <= 8192) {
        return@forEach
      }
      evictions += file
      usedBytes -= file.payloadBytes
      usedCount -= 1
    }
    if (usedBytes + incomingBytes > configuration.maxBytes ||
      usedCount + incomingCount > 8192
    ) {
      throw ReliableEventQueueFullException()
    }
    return evictions
  }

  private fun readNamedBatch(directory: File): List<StoredFile> {
    val children = directory.listFiles()?.toList().orEmpty()
    // Any problem in a named batch fails the whole batch: it must be non-empty, flat, undamaged,
    // contiguous in sequence and free of duplicate IDs.
    require(children.isNotEmpty()) { "named batch is empty" }
    require(children.size <= 8192) { "named batch exceeds record limit" }
    require(children.all(File::isFile)) { "named batch contains a nested artifact" }
    val events = children.map { file -> requireNotNull(readStoredFile(file)) { "named batch contains a damaged event" } }
      .sortedBy(StoredFile::sequence)
    // For example sequences 5, 6, 7 pass, while 5, 7 fail.
    events.map(StoredFile::sequence).zipWithNext().forEach { (first, second) ->
      require(second == first + 1L) { "named batch sequence is not contiguous" }
    }
    require(events.map(StoredFile::storageId).toSet().size == events.size) {
      "named batch storage IDs are not unique"
    }
    return events
  }

  private fun verifyNamedBatch(
    directory: File,
    expectedCount: Int,
    expectedPayloads: List<ByteArray>,
  ) {
    val events = readNamedBatch(directory)
    require(events.size == expectedCount && events.size == expectedPayloads.size) {
      "named batch transaction conflicts with stored payloads"
    }
    // Payloads are compared by content in sequence order, so the same payloads in a different
    // order count as a conflict.
    events.indices.forEach { index ->
      require(events[index].file.readBytes().contentEquals(expectedPayloads[index])) {
        "named batch transaction conflicts with stored payloads"
      }
    }
  }

  private fun evictIfOverBudget() {
    // Checks all three budgets again after a commit and evicts the oldest events only if one of
    // them is exceeded.
    val files = scanEvents(true).toMutableList()
    val currentBytes = files.sumOf(StoredFile::payloadBytes)
    if (
      currentBytes > configuration.maxBytes ||
      files.size > 8192 ||
      measureDiskUsage(sdkRoot) + coordinator.elapsedNanos > configuration.totalDiskMaxBytes
    ) {
      evictToBudget(files)
    }
  }

  private fun evictExpired(files: MutableList<StoredFile>, nowMillis: Long): Int {
    // Example: a TTL of 3600 seconds is 3,600,000 ms; an event enqueued at 1,000 has expired at a
    // now of 3,601,000, since equality counts. Events stamped later than now are kept.
    val ttlMillis = configuration.eventTtlSeconds * 1_000L
    val expired = files.filter {
      nowMillis >= it.enqueuedAtMillis && nowMillis - it.enqueuedAtMillis >= ttlMillis
    }
    deleteEvents(expired)
    files.removeAll(expired.toSet())
    return expired.size
  }

  private fun evictToBudget(files: MutableList<StoredFile>) {
    var usedBytes = files.sumOf { it.payloadBytes }
    var usedCount = files.size
    // Eviction assumes each deleted event lowers total disk usage by its payload size.
    var usedTotalBytes = measureDiskUsage(sdkRoot) + coordinator.elapsedNanos
    val evictions = mutableListOf<StoredFile>()
    files.forEach { file ->
      if (
        usedBytes <= configuration.maxBytes &&
        usedCount <= 8192 &&
        usedTotalBytes <= configuration.totalDiskMaxBytes
      ) {
        return@forEach
      }
      evictions += file
      usedBytes -= file.payloadBytes
      usedCount -= 1
      usedTotalBytes -= file.payloadBytes
    }
    deleteEvents(evictions)
    files.removeAll(evictions.toSet())
  }

  private fun dropOversizedBatch() {
    // Acts only when exactly one prepared batch exists, and only when the whole root is already
    // over its disk budget.
    val artifact = listPreparedBatches().singleOrNull() ?: return
    if (measureDiskUsage(sdkRoot) > configuration.totalDiskMaxBytes) {
      deleteArtifact(artifact, syncQueueDir = true)
    }
  }

  private fun nextSequence(files: List<StoredFile>): Long {
    val committed = files.maxOfOrNull(StoredFile::sequence)
    val prepared = listPreparedBatches()
      .flatMap(::readNamedBatch)
      .maxOfOrNull(StoredFile::sequence)
    // An empty queue with no prepared batch starts at sequence 1.
    val maxSequence = maxSequence(committed, prepared) ?: return 1L
    check(maxSequence < Long.MAX_VALUE) { "reliable queue sequence exhausted" }
    return maxSequence + 1L
  }

  private fun maxSequence(first: Long?, second: Long?): Long? = when {
    first == null -> second
    second == null -> first
    else -> max(first, second)
  }

  private fun canonicalTransactionId(value: String): String {
    val parsed = try {
      UUID.fromString(value)
    } catch (e: IllegalArgumentException) {
      throw IllegalArgumentException("named batch transaction ID must be a canonical UUID")
    }
    // UUID.fromString accepts forms that differ from UUID.toString, such as uppercase letters;
    // requiring equality accepts only the lowercase canonical form, which the directory name
    // patterns also require.
    require(value == parsed.toString()) { "named batch transaction ID must be a canonical UUID" }
    return parsed.toString()
  }

  private fun findCommittedBatch(transactionId: String): NamedCommittedBatch? {
    val matches = queueDir.listFiles()
      ?.mapNotNull { file ->
        val match = namedBatchPattern.matchEntire(file.name) ?: return@mapNotNull null
        if (match.groupValues[1] != transactionId) return@mapNotNull null
        NamedCommittedBatch(
          directory = file,
          count = match.groupValues[2].toInt(),
          evictedCount = match.groupValues[3].toInt(),
        )
      }
      .orEmpty()
    // The transaction ID is part of the committed name, so two matches can only come from an
    // inconsistent directory.
    check(matches.size <= 1) { "multiple named committed batches share one transaction ID" }
    return matches.singleOrNull()
  }

  private fun committedBatchName(transactionId: String, count: Int, evictedCount: Int): String =
    "v1-named-$transactionId-c$count-e$evictedCount.batch"

  /**
   * Lists every directory named like a prepared batch; callers enforce the limit of one.
   */
  private fun listPreparedBatches(): List<File> = queueDir.listFiles()
    ?.filter { it.isDirectory && preparedTmpPattern.matches(it.name) }
    .orEmpty()

  private fun preparedBatchName(transactionId: String): String =
    ".v1-named-$transactionId.batch.tmp"

  private fun deleteEvents(events: Collection<StoredFile>) {
    deleteFiles(events.map(StoredFile::file))
  }

  /**
   * Parent directories are synced in finally, so deletions that did succeed are made durable even
   * when a later delete throws.
   */
  private fun deleteFiles(files: Collection<File>) {
    if (files.isEmpty()) return
    val parents = LinkedHashSet<File>()
    var removed = false
    try {
      files.forEach { file ->
        if (fileOps.delete(file)) {
          parents += requireNotNull(file.parentFile)
        }
      }
    } finally {
      parents.forEach(fileOps::syncDirectory)
      val emptyDirectories = parents
        .filter { it != queueDir && it.isDirectory && it.listFiles().orEmpty().isEmpty() }
      emptyDirectories.forEach { directory ->
        if (fileOps.delete(directory)) removed = true
      }
      if (removed) fileOps.syncDirectory(queueDir)
    }
  }

  /**
   * Handles a plain file as well as a flat directory: a file lists no children and is deleted
   * directly. A nested directory aborts the deletion.
   */
  private fun deleteArtifact(file: File, syncQueueDir: Boolean) {
    if (!file.exists()) return
    val children = file.listFiles()?.toList().orEmpty()
    require(children.size <= 16448) {
      "too many reliable queue recovery artifacts"
    }
    children.forEach { child ->
      require(!child.isDirectory) { "nested reliable queue directory is invalid" }
      fileOps.delete(child)
    }
    fileOps.delete(file)
    if (syncQueueDir) fileOps.syncDirectory(queueDir)
  }

  /**
   * A fixed time, when set, replaces the clock.
   */
  private fun now(): Long = fixedNowMillis ?: clock()

  private data class StoredFile(
    val file: File,
    val sequence: Long,
    val enqueuedAtMillis: Long,
    val storageId: String,
    val payloadBytes: Long,
  )

  private data class NamedCommittedBatch(
    val directory: File,
    val count: Int,
    val evictedCount: Int,
  )

  companion object {
    // Only letters, digits and '-' are allowed, so an ID is safe inside a file name and never
    // contains the '_' field separator.
    private val storageIdPattern = Regex("^[A-Za-z0-9-]{1,128}$")
    private val payloadDigestPattern = Regex("^[a-f0-9]{64}$")
    private val batchFilePattern = Regex(
      "^v1-batch-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.batch$",
    )
    private val preparedTmpPattern = Regex(
      "^\\.v1-named-([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})\\.batch\\.tmp$",
    )
    // The count group allows 1 to 9999 events and the eviction group up to five digits.
    private val namedBatchPattern = Regex(
      "^v1-named-([a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12})-c([1-9][0-9]{0,3})-e([0-9]{1,5})\\.batch$",
    )

    fun create(sdkRoot: File, configuration: ReliableEventQueueConfiguration): ReliableEventQueue = ReliableQueueRegistry
      .queueFor(sdkRoot, configuration) { root, coordinator ->
        ReliableEventQueue(
          sdkRoot = root,
          configuration = configuration,
          storageIdFactory = { UUID.randomUUID().toString() },
          clock = System::currentTimeMillis,
          fixedNowMillis = null,
          fileOps = AtomicFileStore,
          coordinator = coordinator,
        )
      }

    // Built the same way as create, except that file operations go through
    // TestFileOperationsHolder.
    internal fun createForInitializerTesting(
      sdkRoot: File,
      configuration: ReliableEventQueueConfiguration,
    ): ReliableEventQueue = ReliableQueueRegistry.queueFor(sdkRoot, configuration) { root, coordinator ->
      ReliableEventQueue(
        sdkRoot = root,
        configuration = configuration,
        storageIdFactory = { UUID.randomUUID().toString() },
        clock = System::currentTimeMillis,
        fixedNowMillis = null,
        fileOps = TestFileOperationsHolder,
        coordinator = coordinator,
      )
    }

    private fun File.createDirectory() {
      if (!exists() && !mkdirs()) throw IOException("failed to create reliable queue directory")
      if (!isDirectory) throw IOException("reliable queue path is not a directory")
      // Passing true as ownerOnly sets these permissions for the owner only.
      setReadable(true, true)
      setWritable(true, true)
      setExecutable(true, true)
    }

    // Zero-padding keeps names the same width, for example sequence 7 at time 1000 gives
    // "v1_00000000000000000007_0000000001000_<id>_<digest>.event".
    private fun formatEventFileName(
      sequence: Long,
      enqueuedAtMillis: Long,
      storageId: String,
      payloadDigest: String,
    ): String = String.format(
      Locale.US,
      "%s_%020d_%013d_%s_%s%s",
      "v1",
      sequence,
      enqueuedAtMillis,
      storageId,
      payloadDigest,
      ".event",
    )

    // Produces 64 lowercase hex characters, the form payloadDigestPattern accepts.
    private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256")
      .digest(this)
      .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

    private fun measureDiskUsage(file: File): Long = computeStorageBytes(file)
  }
}
