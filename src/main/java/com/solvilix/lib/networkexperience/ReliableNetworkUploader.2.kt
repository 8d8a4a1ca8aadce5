package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

private val SAFE_ID_REGEX = Regex("^[A-Za-z0-9-]{1,128}$")
private val SHA256_HEX_REGEX = Regex("^[a-f0-9]{64}$")
private val MANIFEST_FIELDS = setOf(
    "version", "state", "batch_id", "sent_at", "storage_ids",
    "event_ids", "gzip_base64", "gzip_sha256", "manifest_sha256"
)

/**
 * Accepts only bytes identical to the canonical serialization, so key order, whitespace and
 * escaping must match what serializePendingManifest writes. markVerified runs only after every
 * check passes.
 */
internal fun parsePendingManifest(bytes: ByteArray): PendingManifest {
    require(bytes.isNotEmpty() && bytes.size <= 400000)
    val text = String(bytes, Charsets.UTF_8)
    require(isWellFormedJson(text, maxDepth = 64))
    val root = JsonParser.parseString(text).asJsonObject
    // The key set must match exactly: a missing field or any extra field is rejected.
    require(root.keySet() == MANIFEST_FIELDS)
    require(root["version"].asInt == 1)
    val state = when (root["state"].asString) {
        "pending" -> PendingState.PENDING
        "acknowledged" -> PendingState.ACKNOWLEDGED
        else -> throw IllegalArgumentException("invalid pending state")
    }
    val batchId = root["batch_id"].asString
    val sentAt = root["sent_at"].asString
    require(runCatching { UUID.fromString(batchId) }.isSuccess)
    val storageIds = root.getAsJsonArray("storage_ids").map { it.asString }
    require(storageIds.isNotEmpty() && storageIds.size <= 100)
    require(storageIds.toSet().size == storageIds.size &&
            storageIds.all { SAFE_ID_REGEX.matches(it) })
    val eventIds = root.getAsJsonArray("event_ids").map {
        // Null entries are kept as null. A non-null entry must parse as a UUID, or UUID.fromString
        // throws.
        if (it.isJsonNull) null else it.asString.also(UUID::fromString)
    }
    require(eventIds.size == storageIds.size)
    // okio returns null for invalid base64, which requireNotNull turns into a rejection.
    val gzip = requireNotNull(root["gzip_base64"].asString.decodeBase64()).toByteArray()
    require(gzip.isNotEmpty() && gzip.size <= 262144)
    val gzipSha = root["gzip_sha256"].asString
    // Only a lowercase hex digest can match, since sha256Hex writes lowercase.
    require(SHA256_HEX_REGEX.matches(gzipSha) && gzipSha == sha256Hex(gzip))
    val manifest = PendingManifest(state, batchId, sentAt, storageIds, eventIds, gzip, gzipSha)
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
    // The hash covers the object without the manifest_sha256 field, so it is computed before that
    // field is added.
    root.addProperty("manifest_sha256", sha256Hex(root.toString().toByteArray()))
    return root.toString().toByteArray()
}

// Rejects control characters inside strings, unbalanced brackets and nesting deeper than maxDepth
// before the text reaches the JSON parser.
private fun isWellFormedJson(text: String, maxDepth: Int): Boolean {
    var depth = 0
    var inString = false
    var escaped = false
    for (character in text) {
        if (inString) {
            when {
                // Raw control characters are rejected even right after a backslash, because this
                // test comes before the escape handling.
                character.code <= 0x1F -> return false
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
    return depth == 0 && !inString && !escaped
}

/**
 * Any failure counts as corrupt, including a read error or a size outside 1..400000 bytes.
 */
private fun File.isCorruptPendingFile(): Boolean {
    return try {
        parsePendingManifest(readBoundedFile(400000))
        false
    } catch (e: Exception) {
        true
    }
}

private fun manifestToJson(manifest: PendingManifest): JsonObject {
    return JsonObject().apply {
        addProperty("version", 1)
        // Locale.US keeps the lowercased state independent of the device locale.
        addProperty("state", manifest.state.name.lowercase(Locale.US))
        addProperty("batch_id", manifest.batchId)
        addProperty("sent_at", manifest.sentAt)
        add("storage_ids", JsonArray().also { array ->
            manifest.storageIds.forEach(array::add)
        })
        add("event_ids", JsonArray().also { array ->
            manifest.eventIds.forEach {
                if (it == null) array.add(JsonNull.INSTANCE) else array.add(it)
            }
        })
        addProperty("gzip_base64", manifest.gzipBytes.toByteString().base64())
        addProperty("gzip_sha256", manifest.gzipSha256)
    }
}

internal fun File.readBoundedFile(maxBytes: Int): ByteArray {
    // Checking the length first rejects empty or oversized files before the buffer is allocated.
    require(length() in 1..maxBytes.toLong()) { "pending manifest size is invalid" }
    return inputStream().use { input ->
        // One extra byte detects files that grew beyond the limit after the size check.
        val buffer = ByteArray(maxBytes + 1)
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) break
            offset += read
        }
        // The final read must report end of stream, so data past the limit is rejected.
        require(offset in 1..maxBytes && input.read() < 0) {
            "pending manifest is too large"
        }
        buffer.copyOf(offset)
    }
}

internal fun sha256Hex(bytes: ByteArray): String {
    return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }
}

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
            name.startsWith("pending-v1") && name.endsWith(".tmp") -> true
            else -> false
        }
    }
    // At most 8 artifacts are handled per call. Those over 64 KiB are deleted, not quarantined,
    // and the root is synced after each one so the move or delete persists.
    pending.take(8).forEach { file ->
        if (file.length() > 65536L) {
            if (!file.delete()) throw IOException("failed to remove oversized network ingest artifact")
        } else {
            if (!quarantine.exists() && !quarantine.mkdirs()) {
                throw IOException("failed to create network ingest quarantine")
            }
            // Random names keep quarantined files from overwriting each other.
            if (!file.renameTo(File(quarantine, "corrupt-${UUID.randomUUID()}.artifact"))) {
                throw IOException("failed to isolate network ingest artifact")
            }
            syncDirectory(quarantine)
        }
        syncDirectory(sdkRoot)
    }
    var removedExtra = false
    // Artifacts beyond the first 8 are deleted without being quarantined.
    pending.drop(8).forEach {
        if (!it.delete()) throw IOException("failed to remove excess network ingest artifact")
        removedExtra = true
    }
    if (removedExtra) syncDirectory(sdkRoot)

    // Returns early when the quarantine directory does not exist.
    val files = quarantine.listFiles()
        ?.filter(File::isFile)
        ?.sortedWith(compareBy(File::lastModified, File::getName))
        ?.toMutableList()
        ?: return
    // Over 128 files aborts before anything is pruned.
    require(files.size <= 128) { "too many quarantined network ingest artifacts" }

    var bytes = files.sumOf(File::length)
    // Quarantined files are inside sdkRoot and count toward rootBytes, so each deletion lowers
    // both totals. If other storage alone exceeds maxStorageBytes, the loop stops once the
    // quarantine is empty.
    var rootBytes = computeStorageBytes(sdkRoot)
    var removed = false
    // Oldest quarantined artifacts go first until all limits are met.
    while (files.isNotEmpty() && (
            files.size > 4 ||
                    bytes > 65536L ||
                    rootBytes > maxStorageBytes
            )) {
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
 * Only one directory level is allowed, except .batch and .batch.tmp directories under
 * reliable-event-queue. Any other nested directory throws. Directories themselves are not counted.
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
                // The count is checked after each child so scanning stops as soon as the limit is
                // passed.
                require(count <= 16512) { "too many SDK storage artifacts" }
            }
        }
        require(count <= 16512) { "too many SDK storage artifacts" }
    }
    return bytes
}
