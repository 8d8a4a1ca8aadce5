package com.solvilix.lib.networkexperience

internal data class PendingManifest(
    val state: PendingState,
    val batchId: String,
    val sentAt: String,
    val storageIds: List<String>,
    val eventIds: List<String>,
    val gzipBytes: ByteArray,
    val gzipSha256: String,
) {
    fun toEventBatch(): EventBatch {
        // Throws IllegalArgumentException when the stored bytes no longer hash to the digest
        // recorded at creation, so altered payloads are never rebuilt into a batch.
        require(gzipSha256 == sha256Hex(gzipBytes))
        return EventBatch.create(batchId, sentAt, storageIds, eventIds, gzipBytes)
    }

    companion object ManifestFactory {
        /**
         * New manifests always start PENDING, and the digest comes from the same array that is
         * stored.
         */
        fun from(batch: EventBatch): PendingManifest {
            val bytes = batch.gzipBytes
            return PendingManifest(
                PendingState.PENDING,
                batch.batchId,
                batch.sentAt,
                batch.storageIds,
                batch.eventIds,
                bytes,
                sha256Hex(bytes),
            )
        }
    }
}
