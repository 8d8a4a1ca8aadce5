/*
 * Rebuilds an upload batch from its stored gzip payload and rejects it unless the payload matches
 * the given ids. parseStoredBatch bounds the sizes and decompresses with a cap. It decodes strict
 * UTF-8 and parses the JSON envelope. It then checks each event id position by position before
 * handing off to create, which pairs storage and event ids into entries. Byte arrays are copied on
 * the way in, and the gzip getter returns a fresh copy.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonElement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

// A batch of stored events with its payload; storage and event ids are paired by index.
class EventBatch private constructor(
    val batchId: String,
    val sentAt: String,
    val eventCount: Int,
    private val entries: List<StorageEntry>,
    uncompressed: ByteArray,
    gzip: ByteArray,
) {
    private val uncompressedBytes: ByteArray = uncompressed.copyOf()
    private val gzipBytes: ByteArray = gzip.copyOf()
    /**
     * Each read returns a new copy, so a caller that changes the array does not alter the stored
     * payload.
     */
    val gzip: ByteArray get() = gzipBytes.copyOf()
    val storageIds: List<String> get() = entries.map { it.storageId }
    val eventIds: List<String?> get() = entries.map { it.tag }

    fun storageIdAt(index: Int): String = entries[index].storageId
    fun eventIdList(): List<String?> = entries.map { it.tag }

    // The batch id is redacted.
    override fun toString(): String =
        "NetworkIngestBatch(batchId=<redacted>, sentAt=$sentAt, eventCount=$eventCount)"

    companion object {
        // Both id lists must have the same size.
        fun create(
            batchId: String,
            sentAt: String,
            storageIds: List<String>,
            eventIds: List<String?>,
            uncompressed: ByteArray,
            gzip: ByteArray,
        ): EventBatch {
            require(storageIds.size == eventIds.size)
            // Ids are paired by position; for example storageIds [s1, s2] with eventIds [e1, null]
            // gives entries (s1, e1) and (s2, null).
            val entries = storageIds.indices.map { index ->
                StorageEntry(storageIds[index], eventIds[index])
            }
            return EventBatch(batchId, sentAt, entries.size, entries, uncompressed, gzip)
        }

        // Decompresses the stored payload and checks its envelope against the given ids.
        fun parseStoredBatch(
            batchId: String,
            sentAt: String,
            storageIds: List<String>,
            eventIds: List<String?>,
            gzip: ByteArray,
        ): EventBatch {
            require(UuidValidator.isUuid(batchId))
            // A batch holds 1 to 100 events, and the next check also rejects duplicate storage
            // ids.
            require(storageIds.size in 1..100)
            require(storageIds.size == eventIds.size && storageIds.toSet().size == storageIds.size)
            // The compressed payload may be at most 262144 bytes, and gunzip caps the expanded
            // bytes at 1048576.
            require(gzip.size in 1..262144)
            val uncompressed = gunzip(gzip, 1048576)
            // REPORT makes invalid UTF-8 throw CharacterCodingException instead of silently
            // inserting replacement characters.
            val decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(uncompressed))
                .toString()
            val root = requireNotNull(StrictJsonParser.parseObject(decoded))
            // Set equality means any extra or missing top-level key fails.
            require(root.keySet() == setOf("schema_version", "batch_id", "sent_at", "events"))
            require(root.get("schema_version")?.asString == "1.0.0")
            // If batch_id is absent, the nullable equals returns false, so the batch is rejected.
            require(root.get("batch_id")?.asString.equals(batchId, ignoreCase = true))
            require(root.get("sent_at")?.asString == sentAt)
            val events = requireNotNull(root.get("events")?.takeIf(JsonElement::isJsonArray)?.asJsonArray)
            require(events.size() == storageIds.size)
            // Each event's id must match the event id at the same position.
            for (index in 0 until events.size()) {
                val event = events.get(index)
                require(event.isJsonObject)
                val eventId = event.asJsonObject.get("event_id")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
                    ?.takeIf(UuidValidator::isUuid)
                // eventId is null when the field is missing, is not a string, or fails the UUID
                // check. A null expected id therefore matches only such an event, since null
                // equals null here.
                require(eventId.equals(eventIds[index], ignoreCase = true))
            }
            return create(batchId, sentAt, storageIds, eventIds, uncompressed, gzip)
        }

        /**
         * Reads in 8 KiB chunks and checks the limit before each write, so the output never
         * exceeds it. For example, with 1048000 bytes held, reading 1024 more exceeds 1048576 and
         * throws. Corrupt gzip data throws from the stream.
         */
        private fun gunzip(bytes: ByteArray, limit: Int): ByteArray = GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                require(output.size() + read <= limit)
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
    }
}
