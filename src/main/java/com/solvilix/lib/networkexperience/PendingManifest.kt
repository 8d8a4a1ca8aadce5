/*
 * Stores one upload batch as JSON: its ids, gzip payload, a hash of that payload and a hash of the
 * manifest itself. serializePendingManifest writes the fields in a fixed order and appends
 * manifest_sha256, computed over the JSON without it. parsePendingManifest checks size, structure,
 * exact key set, each value and both hashes, then requires the input bytes to equal a fresh
 * serialization before marking the result verified. Manifests from from or copy stay unverified,
 * and validate rejects them.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * As a data class holding a ByteArray, equals and hashCode compare gzipBytes by reference, not
 * content, and copy resets verified to false.
 */
internal data class PendingManifest(
    val state: PendingState,
    val batchId: String,
    val sentAt: String,
    val storageIds: List<String>,
    val eventIds: List<String?>,
    val gzipBytes: ByteArray,
    val gzipSha256: String,
) {
    // Set once parsePendingManifest has checked every field of the stored bytes.
    @Transient
    private var verified = false

    fun markVerified() {
        verified = true
    }

    /**
     * Throws IllegalStateException for any manifest not returned by parsePendingManifest.
     */
    fun validate() {
        check(verified) { "pending manifest was not verified" }
    }

    fun toEventBatch(): EventBatch {
        // Recomputes the payload hash, so a directly constructed manifest with a wrong gzipSha256
        // fails here.
        require(gzipSha256 == sha256Hex(gzipBytes))
        return EventBatch.parseStoredBatch(batchId, sentAt, storageIds, eventIds, gzipBytes)
    }

    companion object ManifestFactory {
        fun from(batch: EventBatch): PendingManifest {
            val bytes = batch.gzip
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

/**
 * Letters, digits and hyphen only, 1 to 128 characters; underscores and dots are rejected.
 */
private val SAFE_ID_REGEX = Regex("^[A-Za-z0-9-]{1,128}$")
private val SHA256_HEX_REGEX = Regex("^[a-f0-9]{64}$")
/**
 * The key set must equal this set exactly, so both a missing and an extra key fail.
 */
private val MANIFEST_FIELDS = setOf(
    "version", "state", "batch_id", "sent_at", "storage_ids",
    "event_ids", "gzip_base64", "gzip_sha256", "manifest_sha256"
)

internal fun parsePendingManifest(bytes: ByteArray): PendingManifest {
    // Size limit is checked on raw bytes before any decoding or parsing.
    require(bytes.isNotEmpty() && bytes.size <= 400000)
    val text = String(bytes, Charsets.UTF_8)
    require(isWellFormedJson(text, maxDepth = 64))
    val root = JsonParser.parseString(text).asJsonObject
    require(root.keySet() == MANIFEST_FIELDS)
    // Only manifest format version 1 is accepted.
    require(root["version"].asInt == 1)
    val state = when (root["state"].asString) {
        "pending" -> PendingState.PENDING
        "acknowledged" -> PendingState.ACKNOWLEDGED
        else -> throw IllegalArgumentException("invalid pending state")
    }
    val batchId = root["batch_id"].asString
    val sentAt = root["sent_at"].asString
    // The batch id must parse as a UUID; sentAt is only bound by the canonical round trip below.
    require(runCatching { UUID.fromString(batchId) }.isSuccess)
    val storageIds = root.getAsJsonArray("storage_ids").map { it.asString }
    require(storageIds.isNotEmpty() && storageIds.size <= 100)
    // Duplicate storage ids are rejected along with any id outside SAFE_ID_REGEX.
    require(storageIds.toSet().size == storageIds.size &&
            storageIds.all { SAFE_ID_REGEX.matches(it) })
    // A non-null id that is not a UUID makes UUID.fromString throw; nulls are kept so indexes stay
    // aligned with storageIds.
    val eventIds = root.getAsJsonArray("event_ids").map {
        if (it.isJsonNull) null else it.asString.also(UUID::fromString)
    }
    require(eventIds.size == storageIds.size)
    // okio's decodeBase64 returns null for malformed input, which requireNotNull turns into
    // IllegalArgumentException.
    val gzip = requireNotNull(root["gzip_base64"].asString.decodeBase64()).toByteArray()
    require(gzip.isNotEmpty() && gzip.size <= 262144)
    val gzipSha = root["gzip_sha256"].asString
    // Only lowercase hex passes, matching what sha256Hex produces.
    require(SHA256_HEX_REGEX.matches(gzipSha) && gzipSha == sha256Hex(gzip))
    val manifest = PendingManifest(state, batchId, sentAt, storageIds, eventIds, gzip, gzipSha)
    // Because serialization appends manifest_sha256 last with no whitespace, the byte comparison
    // also fixes key order and formatting; reordered but otherwise equal JSON is rejected.
    val manifestSha = root["manifest_sha256"].asString
    // The stored bytes must be exactly the canonical serialization of the parsed manifest.
    require(SHA256_HEX_REGEX.matches(manifestSha) &&
            manifestSha == sha256Hex(manifestToJson(manifest).toString().toByteArray()) &&
            bytes.contentEquals(serializePendingManifest(manifest)))
    manifest.markVerified()
    return manifest
}

internal fun serializePendingManifest(manifest: PendingManifest): ByteArray {
    val root = manifestToJson(manifest)
    // The hash covers the other eight fields in manifestToJson order and is added afterwards, so
    // it is always the last key.
    root.addProperty("manifest_sha256", sha256Hex(root.toString().toByteArray()))
    return root.toString().toByteArray()
}

// Rejects control characters inside strings, unbalanced brackets and nesting deeper than maxDepth
// before the text reaches the JSON parser.
private fun isWellFormedJson(text: String, maxDepth: Int): Boolean {
    // Counts open brackets outside strings; for {"a":"]"} the bracket inside the string is ignored
    // and depth returns to 0.
    var depth = 0
    var inString = false
    var escaped = false
    for (character in text) {
        if (inString) {
            when {
                // Raw characters 0x00 to 0x1F are not allowed inside JSON strings.
                character.code <= 0x1F -> return false
                // The character after a backslash is consumed, so \" does not end the string.
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '"' -> inString = false
            }
            continue
        }
        when (character) {
            '"' -> inString = true
            '{', '[' -> {
                depth += 1
                if (depth > maxDepth) return false
            }
            '}', ']' -> {
                depth -= 1
                if (depth < 0) return false
            }
        }
    }
    // Text ending inside a string or after a dangling escape is rejected even if brackets balance.
    return depth == 0 && !inString && !escaped
}

private fun manifestToJson(manifest: PendingManifest): JsonObject {
    return JsonObject().apply {
        addProperty("version", 1)
        // PENDING becomes "pending", matching the strings parsePendingManifest accepts.
        addProperty("state", manifest.state.name.lowercase(Locale.US))
        addProperty("batch_id", manifest.batchId)
        addProperty("sent_at", manifest.sentAt)
        add("storage_ids", JsonArray().also { array ->
            manifest.storageIds.forEach(array::add)
        })
        add("event_ids", JsonArray().also { array ->
            manifest.eventIds.forEach {
                // Null event ids are written as JSON null to keep index alignment with
                // storage_ids.
                if (it == null) array.add(JsonNull.INSTANCE) else array.add(it)
            }
        })
        addProperty("gzip_base64", manifest.gzipBytes.toByteString().base64())
        addProperty("gzip_sha256", manifest.gzipSha256)
    }
}

internal fun sha256Hex(bytes: ByteArray): String {
    // Masking with 0xff maps negative bytes into 0..255, so -1 becomes "ff"; 32 bytes give 64
    // lowercase hex characters.
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }
}
