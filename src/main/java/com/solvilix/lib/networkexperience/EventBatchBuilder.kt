/*
 * Packs queued events into one gzip-compressed JSON batch under fixed count and size limits.
 * buildBatch checks its inputs, then takes each event in turn: it makes the event canonical,
 * rebuilds the whole batch JSON and gzips it. It keeps the last version that stayed within both
 * the raw and the compressed byte limits. Only the first 100 events are considered, and the loop
 * stops at the first one that would overflow. Later events stay out of this batch. The returned
 * storage ids tell the caller which queued records were packed.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets.UTF_8
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlin.text.Regex

internal object EventBatchBuilder {
    private const val SCHEMA_VERSION = "1.0.0"
    private const val MAX_BATCH_EVENTS = 100
    private const val MAX_EVENT_RAW_BYTES = 16384
    private const val MAX_BATCH_RAW_BYTES = 1048576
    private const val MAX_BATCH_GZIP_BYTES = 262144
    /**
     * Allows an optional fraction of one to nine digits and requires a literal Z, so offsets such
     * as +02:00 are rejected.
     */
    private val TIMESTAMP_PATTERN = Regex("""^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(?:\.\d{1,9})?Z$""")

    @JvmStatic
    fun buildBatch(
        events: List<StorageRecord>,
        batchId: String,
        sentAt: String,
    ): EventBatch {
        require(events.isNotEmpty()) { "at least one queued event is required" }
        require(UuidValidator.isUuid(batchId)) { "batchId must be a UUID" }
        require(isUtcTimestamp(sentAt)) { "sentAt must be a UTC RFC3339 timestamp" }

        // included and the accepted bodies stay in step. An event is added before it is measured
        // and removed again if it overflows, so at a break the accepted bodies still match
        // included.
        val included = mutableListOf<StoredBlob>()
        var acceptedJson: ByteArray? = null
        var acceptedGzip: ByteArray? = null
        // Add events until the next one would push the batch over the raw or gzip size limit.
        for (stored in events.take(MAX_BATCH_EVENTS)) {
            // One empty or oversized event fails the whole call rather than being skipped.
            if (stored.bytes.isEmpty() || stored.bytes.size > MAX_EVENT_RAW_BYTES) {
                throw IllegalArgumentException("queued event exceeds Contract v1 event limits")
            }
            included += canonicalizeEvent(stored.storageId, stored.bytes)
            // The whole batch is rebuilt and measured for each added event, because the gzip size
            // of the result can't be summed from its parts.
            val candidateJson = buildBatchJson(batchId, sentAt, included)
            if (candidateJson.size > MAX_BATCH_RAW_BYTES) {
                included.removeAt(included.lastIndex)
                break
            }
            val candidateGzip = gzip(candidateJson)
            if (candidateGzip.size > MAX_BATCH_GZIP_BYTES) {
                included.removeAt(included.lastIndex)
                break
            }
            acceptedJson = candidateJson
            acceptedGzip = candidateGzip
        }

        val jsonBody = acceptedJson
        val gzipBody = acceptedGzip
        // Reached when the first event alone pushes the batch over a limit, since the empty list
        // was already rejected above.
        if (included.isEmpty() || jsonBody == null || gzipBody == null) {
            throw IllegalArgumentException("no queued event fits Contract v1 batch limits")
        }

        return EventBatch.create(
            batchId = batchId,
            sentAt = sentAt,
            storageIds = included.map { it.storageId },
            eventIds = included.map { it.label },
            uncompressed = jsonBody,
            gzip = gzipBody
        )
    }

    /**
     * Joins already-canonical event bytes into the envelope by plain concatenation. batchId and
     * sentAt are written unescaped and were checked as a UUID and a strict timestamp in
     * buildBatch.
     */
    private fun buildBatchJson(batchId: String, sentAt: String, events: List<StoredBlob>): ByteArray {
        val json = buildString {
            append("""{"schema_version":"""")
            append(SCHEMA_VERSION)
            append("""","batch_id":"""")
            append(batchId)
            append("""","sent_at":"""")
            append(sentAt)
            append("""","events":[""")
            events.forEachIndexed { index, blob ->
                if (index > 0) append(',')
                append(blob.bytes.toString(Charsets.UTF_8))
            }
            append("]}")
        }
        return json.toByteArray(UTF_8)
    }

    private fun gzip(rawJson: ByteArray): ByteArray {
        val buffer = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer before buffer is read.
        GZIPOutputStream(buffer).use { stream -> stream.write(rawJson) }
        return buffer.toByteArray()
    }

    private fun isUtcTimestamp(value: String): Boolean {
        if (!TIMESTAMP_PATTERN.matches(value)) return false
        // The fraction is cut off, so only the first 19 characters plus Z reach the non-lenient
        // parser.
        val normalized = value.substring(0, 19) + "Z"
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val parsed = formatter.parse(normalized) ?: return false
        // The round trip must reproduce the exact text, so a value the parser reinterprets counts
        // as invalid.
        return formatter.format(parsed) == normalized
    }

    private fun canonicalizeEvent(storageId: String, bytes: ByteArray): StoredBlob {
        val decodedJson = try {
            // With REPORT, malformed bytes throw instead of being replaced with substitute
            // characters.
            UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: Exception) {
            throw IllegalArgumentException("queued event must be strict UTF-8", error)
        }
        val event = StrictJsonParser.parseObject(decodedJson)
            ?: throw IllegalArgumentException("queued event must be a strict JSON object")
        // Re-serializing can change the size compared with the stored bytes, so the event limit is
        // checked again on the canonical form.
        val canonicalJson = event.toString().toByteArray(UTF_8)
        if (canonicalJson.size > MAX_EVENT_RAW_BYTES) {
            throw IllegalArgumentException("canonical queued event exceeds Contract v1 event limits")
        }
        // eventId is null unless event_id is a JSON string holding a valid UUID. The event is
        // included either way.
        val eventId = (event.get("event_id") as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.asString
            ?.takeIf(UuidValidator::isUuid)
        return StoredBlob(storageId, canonicalJson, eventId)
    }
}
