/*
 * Uploads queued event payloads as batches, allowing one upload at a time by claiming the queue's
 * recovery slot. A batch is persisted as a pending manifest before it is sent, so a later upload
 * resends the same manifest until the server acknowledges it. Server dispositions and local
 * failures are turned into one ReliableNetworkUploadResult, which is delivered once per upload
 * after the recovery slot is released.
 */
package com.solvilix.lib.networkexperience

import okhttp3.Call
import okhttp3.HttpUrl
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ReliableNetworkUploader private constructor(
    private val queue: ReliableEventQueue,
    private val transport: EventBatchUploader,
    private val idSupplier: () -> String,
    private val timestampSupplier: () -> String,
    private val pendingStore: ReliableNetworkPendingStore,
) {
    /**
     * Keeps the persisted manifest with the batch sent, so a disposition can be checked against
     * the storage ids that were actually written.
     */
    private data class PreparedBatch(val manifest: PendingManifest, val batch: EventBatch)

    fun enqueue(payloads: List<ByteArray>) {
        queue.enqueue(payloads)
    }

    /**
     * Compares by identity (===), not equals, so only this exact queue instance matches.
     */
    fun usesQueue(candidate: ReliableEventQueue): Boolean =
        queue === candidate

    /**
     * Every path releases the recovery claim before the callback runs, except when it is busy,
     * when nothing was claimed. A null return means the result has already been delivered
     * synchronously.
     */
    fun upload(callback: UploadCallback): NetworkIngestHandle? {
        if (!queue.tryClaimRecovery()) {
            deliver(callback, ReliableNetworkUploadResult.Busy)
            return null
        }

        val prepared = try {
            prepareBatch()
        } catch (_: Exception) {
            queue.releaseRecovery()
            deliver(callback, retentionFailure(ReliableNetworkUploadRetentionReason.LOCAL_PERSISTENCE_FAILURE))
            return null
        } catch (_: LinkageError) {
            queue.releaseRecovery()
            deliver(callback, retentionFailure(ReliableNetworkUploadRetentionReason.LOCAL_PERSISTENCE_FAILURE))
            return null
        } catch (error: Error) {
            queue.releaseRecovery()
            throw error
        }

        // A null result means there is neither a pending manifest nor queued items.
        if (prepared == null) {
            queue.releaseRecovery()
            deliver(callback, ReliableNetworkUploadResult.Empty)
            return null
        }

        // Shared between the transport callback and the throw path below, so whichever sets it
        // first releases the claim and delivers. The other one does nothing.
        val completed = AtomicBoolean(false)
        val delegateRef = AtomicReference<NetworkIngestHandle?>()
        val delegate = try {
            transport.enqueue(prepared.batch) { disposition ->
                onDisposition(completed, prepared, callback, disposition)
            }
        } catch (throwable: Throwable) {
            // The transport may already have called back before throwing. The flag stops a second
            // result from being delivered.
            if (completed.compareAndSet(false, true)) {
                queue.releaseRecovery()
                deliver(callback, retentionFailure(ReliableNetworkUploadRetentionReason.NETWORK_FAILURE))
            }
            if (throwable is Error && throwable !is LinkageError) {
                throw throwable
            }
            return null
        }
        // This is set only after enqueue returns, so a callback that runs during enqueue happens
        // while the reference is still null.
        delegateRef.set(delegate)
        return ReliableNetworkUploadCall(delegateRef, completed, this, callback)
    }

    fun flush() {
        // Fire-and-forget: the result is ignored and the returned handle is discarded.
        upload { }
    }

    @Throws(IOException::class, ParseException::class)
    private fun prepareBatch(): PreparedBatch? {
        var manifest = pendingStore.load()
        // A manifest that was acknowledged but not fully cleaned up is finished here: the queue
        // items are acknowledged and the file is removed. Then a fresh batch is built.
        if (manifest?.state == PendingState.ACKNOWLEDGED) {
            queue.acknowledge(manifest.storageIds)
            pendingStore.removeCommitted()
            manifest = null
        }
        if (manifest != null) {
            // An unacknowledged manifest is resent unchanged rather than rebuilt from the queue,
            // so the batch id and items stay stable across retries.
            queue.reserveReceipt(pendingStore.acknowledgedSize(manifest))
            return PreparedBatch(manifest, manifest.toEventBatch())
        }

        // Peeks with the limits 100 and 1048576L. Peeking does not remove items, so they stay
        // queued until they are acknowledged.
        val items = queue.peekBatch(100, 1048576L)
        if (items.isEmpty()) return null

        val batch = EventBatchBuilder.buildBatch(items, idSupplier.invoke(), timestampSupplier.invoke())
        val candidate = PendingManifest.ManifestFactory.from(batch)
        // The manifest is persisted before sending, so a crash after the network call still leaves
        // it on disk for resending.
        pendingStore.persist(candidate, pendingStore.acknowledgedSize(candidate))
        return PreparedBatch(candidate, batch)
    }

    private fun onDisposition(
        completed: AtomicBoolean,
        prepared: PreparedBatch,
        callback: UploadCallback,
        disposition: IngestResult,
    ) {
        // This is the second party to the completed flag. A late callback after the throw path has
        // already won is ignored.
        if (!completed.compareAndSet(false, true)) return
        val result = try {
            mapDisposition(prepared.manifest, disposition)
        } catch (_: Exception) {
            retentionFailure(ReliableNetworkUploadRetentionReason.PROTOCOL_FAILURE)
        } catch (_: LinkageError) {
            retentionFailure(ReliableNetworkUploadRetentionReason.PROTOCOL_FAILURE)
        } finally {
            // Runs in finally, so the claim is released even if mapping throws an Error.
            queue.releaseRecovery()
        }
        deliver(callback, result)
    }

    private fun mapDisposition(manifest: PendingManifest, disposition: IngestResult): ReliableNetworkUploadResult {
        return when (disposition) {
            is IngestResult.PartiallyRejected -> {
                // A partial rejection counts only if the server echoes exactly the manifest's
                // storage ids. Any difference is treated as a protocol failure and the manifest is
                // kept for retry.
                if (disposition.storageIds != manifest.storageIds) {
                    retentionFailure(ReliableNetworkUploadRetentionReason.PROTOCOL_FAILURE)
                } else {
                    val acknowledged = manifest.copy(state = PendingState.ACKNOWLEDGED)
                    try {
                        // Marking the manifest ACKNOWLEDGED first makes the commit recoverable. If
                        // the next two steps fail, the next prepareBatch finishes them.
                        pendingStore.persist(acknowledged)
                    } catch (_: Exception) {
                        return retentionFailure(ReliableNetworkUploadRetentionReason.LOCAL_PERSISTENCE_FAILURE)
                    }
                    // Failures here are swallowed because the ACKNOWLEDGED manifest already on
                    // disk guarantees cleanup on the next upload.
                    try {
                        queue.acknowledge(disposition.storageIds)
                        pendingStore.removeCommitted()
                    } catch (_: Exception) {
                    }
                    // For example, 10 stored ids with 2 rejections gives create(10, 2).
                    ReliableNetworkUploadResult.Acknowledged.create(manifest.storageIds.size, disposition.rejections.size)
                }
            }
            is IngestResult.RetryScheduled -> retentionFailure(
                when (disposition.reason) {
                    NetworkIngestRetryReason.PENDING -> ReliableNetworkUploadRetentionReason.PENDING
                    NetworkIngestRetryReason.RATE_LIMITED -> ReliableNetworkUploadRetentionReason.RATE_LIMITED
                    NetworkIngestRetryReason.SERVICE_UNAVAILABLE -> ReliableNetworkUploadRetentionReason.SERVICE_UNAVAILABLE
                    NetworkIngestRetryReason.NETWORK_FAILURE -> ReliableNetworkUploadRetentionReason.NETWORK_FAILURE
                    NetworkIngestRetryReason.PROTOCOL_FAILURE -> ReliableNetworkUploadRetentionReason.PROTOCOL_FAILURE
                },
                disposition.retryAfter,
            )
            is IngestResult.Failed -> retentionFailure(ReliableNetworkUploadRetentionReason.AUTHENTICATION_REQUIRED)
            is IngestResult.Accepted -> retentionFailure(ReliableNetworkUploadRetentionReason.CONTRACT_FAILURE)
            is IngestResult.Dropped -> retentionFailure(ReliableNetworkUploadRetentionReason.REDUCE_BATCH)
            is IngestResult.Rejected -> retentionFailure(ReliableNetworkUploadRetentionReason.PROTOCOL_FAILURE)
        }
    }

    /**
     * Carries the delegate reference, completion flag, uploader and callback for the handle.
     */
    internal class ReliableNetworkUploadCall(
        private val reference: AtomicReference<NetworkIngestHandle?>,
        private val completed: AtomicBoolean,
        private val uploader: ReliableNetworkUploader,
        private val callback: UploadCallback,
    ) : NetworkIngestHandle {
        /**
         * The text is fixed and includes none of the held state.
         */
        override fun toString(): String = "ReliableNetworkUploadCall(<redacted>)"
    }

    companion object {
        /**
         * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
         * threads. It formats UTC time with millisecond precision and a literal Z.
         */
        private fun currentUtcTimestamp(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                isLenient = false
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(System.currentTimeMillis())

        private fun newUploader(
            queue: ReliableEventQueue,
            url: HttpUrl,
            transportCallFactory: Call.Factory,
            idSupplier: () -> String,
            timestampSupplier: () -> String,
            fileOperations: FileOperations,
        ): ReliableNetworkUploader =
            ReliableNetworkUploader(
                queue = queue,
                transport = EventBatchUploader.create(url, transportCallFactory),
                idSupplier = idSupplier,
                timestampSupplier = timestampSupplier,
                pendingStore = ReliableNetworkPendingStore(
                    queue = queue,
                    fileOperations = fileOperations,
                ),
            )

        internal fun create(
            queue: ReliableEventQueue,
            baseUrl: HttpUrl,
            callFactory: Call.Factory,
            live: Boolean,
        ): ReliableNetworkUploader =
            newUploader(
                queue = queue,
                url = baseUrl,
                transportCallFactory = callFactory,
                idSupplier = { UUID.randomUUID().toString() },
                timestampSupplier = this::currentUtcTimestamp,
                fileOperations = if (live) LiveRetention else DurableFileStore,
            )

        /**
         * Throwables from the callback are swallowed so they never propagate into upload or the
         * transport's callback thread. The claim is already released when this runs.
         */
        private fun deliver(callback: UploadCallback, result: ReliableNetworkUploadResult) {
            try {
                callback.onObserved(result)
            } catch (_: Throwable) {
            }
        }

        /**
         * retryAfter stays null except for RetryScheduled, which passes the server's value
         * through.
         */
        private fun retentionFailure(
            reason: ReliableNetworkUploadRetentionReason,
            retryAfter: Int? = null,
        ): ReliableNetworkUploadResult.Retained =
            ReliableNetworkUploadResult.Retained.create(reason, retryAfter)
    }
}
