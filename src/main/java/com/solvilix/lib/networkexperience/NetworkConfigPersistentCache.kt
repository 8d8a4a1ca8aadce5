/*
 * Stores one downloaded network config on disk inside a checksummed binary envelope, with its
 * optional ETag. Reads return it only if the size, digest, parse and expiry checks all pass;
 * otherwise the file is deleted. Reads and writes hold the coordinator object for the canonical
 * root and first clear leftover temp files and settle any rollback copy. A write goes to a synced
 * temp file, copies the current config to a rollback file, renames the temp onto the config name,
 * syncs the directory, then drops the rollback. The hook gets a step label before each tracked
 * file step.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max

/**
 * Instances are made only through create, because the constructor is private.
 */
class NetworkConfigPersistentCache private constructor(
    noBackupRoot: File,
    private val hostCatalog: HostRuleMatcher,
    private val nowMillis: () -> Long,
    private val fileOperationHook: (String) -> Unit,
) {
    /**
     * The path is canonicalized before it keys the coordinator lookup, so different spellings of
     * one directory give the same File value.
     */
    private val rootDir = noBackupRoot.canonicalFile
    private val lock = NetworkConfigCacheCoordinatorRegistry.coordinatorFor(rootDir)
    private val configFile = File(rootDir, CONFIG_FILE_NAME)
    private val rollbackFile = File(rootDir, ROLLBACK_FILE_NAME)

    init {
        synchronized(lock) {
            ensureDirectory(rootDir)
            // Recovery runs at construction, so a rollback left by an interrupted write is settled
            // before the first read or write.
            recoverFromRollback()
        }
    }

    fun readConfig(): NetworkConfigCacheSnapshot? {
        synchronized(lock) {
            // Reads also clean up and recover, under the same lock that writes use.
            deleteStaleTempFiles()
            recoverFromRollback()
            val file = configFile
            if (!file.isFile) return null
            // Minimum 46 is 13 header bytes, a 1-byte body and the 32-byte digest. Maximum is 13 +
            // 65,536 + 1,048,576 + 32 = 1,114,157. Checking the length first keeps an oversized
            // file from being read into memory.
            if (file.length() !in 46L..4L + 1 + 4 + 4 + MAX_ETAG_BYTES + MAX_RESPONSE_BODY_BYTES + 32) {
                deleteConfigFile()
                return null
            }
            fileOperationHook("read")
            val bytes = file.readBytes()
            val envelope = decodeEnvelope(bytes)
            if (envelope == null) {
                deleteConfigFile()
                return null
            }
            // A parser rejection is treated like corruption: the file is deleted and null
            // returned. Other exceptions propagate.
            val config = try {
                RemoteConfigParser.parse(envelope.configBytes, hostCatalog)
            } catch (_: IllegalArgumentException) {
                deleteConfigFile()
                return null
            }
            // Expiry is inclusive: a config whose expiresAt equals the current time is already
            // discarded.
            if (nowMillis() >= config.expiresAt) {
                deleteConfigFile()
                return null
            }
            return NetworkConfigCacheSnapshot.create(config, envelope.eTag)
        }
    }

    fun writeConfig(candidate: NetworkConfigResponseInterpretation.Modified) {
        val body = candidate.rawBody
        // These are the same limits decodeEnvelope enforces, so every envelope written can be read
        // back.
        require(body.isNotEmpty() && body.size <= MAX_RESPONSE_BODY_BYTES)
        // A null message stores length -1, while an empty string stores a zero-length ETag. A
        // string with an unpaired surrogate fails here with IllegalArgumentException.
        val eTagBytes = candidate.message?.encodeETag()
        require(eTagBytes == null || eTagBytes.size <= MAX_ETAG_BYTES)
        // The envelope and its SHA-256 are built before the synchronized section.
        val envelope = buildEnvelope(body, eTagBytes)

        synchronized(lock) {
            deleteStaleTempFiles()
            recoverFromRollback()
            // Each write gets a random name, and deleteStaleTempFiles removes any such file an
            // interrupted write left behind.
            val temp = File(rootDir, "$TEMP_PREFIX${UUID.randomUUID()}")
            try {
                fileOperationHook("write")
                FileOutputStream(temp).use { stream ->
                    stream.write(envelope)
                    fileOperationHook("fileSync")
                    // Content is synced before the rename, so the config name is not given data
                    // that is still only buffered.
                    stream.fd.sync()
                }
                restrictPermissions(temp)
                fileOperationHook("move")
                // The old config is copied, not moved, so it stays in place until the rename
                // replaces it. When no config exists, no rollback is made.
                backupConfigToRollback()
                if (!temp.renameTo(configFile)) {
                    throw IOException("failed to commit config cache")
                }
                try {
                    // If the directory sync fails after the rename, restoreFromRollback puts back
                    // the previous config before the error propagates. If there was none, it
                    // deletes the new one.
                    syncDirectory()
                } catch (e: Exception) {
                    restoreFromRollback()
                    throw e
                }
                deleteRollbackFile()
            } finally {
                // A temp file still here means the write failed before the rename, so it is
                // removed. If a rollback and a config both remain, as after a failed rename, the
                // rollback is dropped and the old config kept.
                if (temp.exists()) {
                    deleteFile(temp)
                    syncDirectory()
                }
                if (rollbackFile.exists() && configFile.exists()) {
                    deleteRollbackFile()
                }
            }
        }
    }

    /**
     * Returns a fixed string, so printing the cache shows no paths.
     */
    override fun toString(): String = "NetworkConfigPersistentCache(<redacted>)"

    /**
     * A null from listFiles counts as no files. The directory is synced once, and only when
     * something was deleted.
     */
    private fun deleteStaleTempFiles() {
        val temps = rootDir.listFiles()
            ?.filter { it.isFile && it.name.contains(".network-config-cache.tmp.") }
            .orEmpty()
        if (temps.isEmpty()) return
        for (temp in temps) deleteFile(temp)
        syncDirectory()
    }

    /**
     * This throws only when the file still exists after delete fails. A file that is already gone
     * is not an error.
     */
    private fun deleteFile(file: File) {
        fileOperationHook("delete")
        if (file.exists() && !file.delete()) {
            throw IOException("failed to delete config cache file")
        }
    }

    private fun deleteConfigFile() {
        if (!configFile.exists()) return
        deleteFile(configFile)
        syncDirectory()
    }

    /**
     * A failed delete returns quietly and leaves the rollback for recoverFromRollback on the next
     * operation. This directory sync skips the hook.
     */
    private fun deleteRollbackFile() {
        if (!rollbackFile.exists()) return
        if (!rollbackFile.delete()) return
        try {
            fsyncDirectory()
        } catch (_: Exception) {
            // Best effort: a failed directory sync after cleanup is ignored.
        }
    }

    private fun backupConfigToRollback() {
        // An earlier rollback is cleared first, so a stale copy cannot stand in for the current
        // config.
        if (rollbackFile.exists() && !rollbackFile.delete()) {
            throw IOException("failed to clear config cache rollback")
        }
        if (!configFile.isFile) return
        FileOutputStream(rollbackFile).use { stream ->
            configFile.inputStream().use { input ->
                input.copyTo(stream)
            }
            stream.fd.sync()
        }
        restrictPermissions(rollbackFile)
        fsyncDirectory()
    }

    /**
     * With no config present, the rollback is renamed back to the config name. With a config
     * present, that config is kept and the rollback discarded.
     */
    private fun recoverFromRollback() {
        if (!rollbackFile.exists()) return
        if (!configFile.exists()) {
            if (!rollbackFile.renameTo(configFile)) {
                throw IOException("failed to recover config cache rollback")
            }
            fsyncDirectory()
        } else {
            deleteRollbackFile()
        }
    }

    /**
     * Undoes a committed rename: the backup replaces the new config. If no backup was made, the
     * new config is deleted and the cache is empty again.
     */
    private fun restoreFromRollback() {
        if (rollbackFile.isFile) {
            if (!rollbackFile.renameTo(configFile)) {
                throw IOException("failed to restore config cache rollback")
            }
        } else if (configFile.exists() && !configFile.delete()) {
            throw IOException("failed to remove uncommitted config cache")
        }
        fsyncDirectory()
    }

    private fun syncDirectory() {
        fileOperationHook("directorySync")
        fsyncDirectory()
    }

    private fun fsyncDirectory() {
        // Outside Dalvik or ART, such as on a desktop JVM, directory syncing is skipped because
        // android.system.Os is Android-only.
        if (!detectAndroidRuntime()) return
        val descriptor = try {
            Os.open(rootDir.absolutePath, OsConstants.O_RDONLY, 0)
        } catch (e: Exception) {
            throw IOException("failed to open config cache directory", e)
        }
        try {
            // An fsync on a directory descriptor persists the entries changed by create, rename
            // and delete.
            Os.fsync(descriptor)
        } catch (e: Exception) {
            throw IOException("failed to sync config cache directory", e)
        } finally {
            try {
                Os.close(descriptor)
            } catch (_: Exception) {
                // Close failures are ignored.
            }
        }
    }

    private data class DecodedEnvelope(
        val configBytes: ByteArray,
        val eTag: String?,
    )

    companion object {
        private const val CONFIG_FILE_NAME = "config-cache-v1.bin"
        private const val ROLLBACK_FILE_NAME = ".config-cache-v1.rollback"
        private const val TEMP_PREFIX = ".network-config-cache.tmp."
        private const val FORMAT_VERSION = 1
        /**
         * Limit on the UTF-8 bytes of a stored ETag.
         */
        private const val MAX_ETAG_BYTES = 65_536
        /**
         * Limit of 1 MiB on the stored response body.
         */
        private const val MAX_RESPONSE_BODY_BYTES = 1_048_576

        private val magic = "SBNC".toByteArray(StandardCharsets.US_ASCII)

        fun create(
            noBackupRoot: File,
            bundledCatalog: HostRuleMatcher,
            nowMillis: () -> Long,
            fileOperationHook: (String) -> Unit,
        ): NetworkConfigPersistentCache = NetworkConfigPersistentCache(
            noBackupRoot = noBackupRoot,
            hostCatalog = bundledCatalog,
            nowMillis = nowMillis,
            fileOperationHook = fileOperationHook,
        )

        /**
         * Big-endian layout: 4 magic bytes, a version byte, the ETag length (-1 when absent), the
         * body length, the ETag bytes, the body, then the SHA-256 of all of these. Example: a
         * 3-byte ETag and a 10-byte body give 26 payload bytes and a 58-byte result.
         */
        private fun buildEnvelope(body: ByteArray, eTag: ByteArray?): ByteArray {
            val length = 4 + 1 + 4 + 4 + (eTag?.size ?: 0) + body.size
            val payload = ByteBuffer.allocate(length)
            payload.put(magic)
            payload.put(FORMAT_VERSION.toByte())
            payload.putInt(eTag?.size ?: -1)
            payload.putInt(body.size)
            if (eTag != null) payload.put(eTag)
            payload.put(body)
            val payloadBytes = payload.array()
            return payloadBytes + sha256(payloadBytes)
        }

        private fun decodeEnvelope(bytes: ByteArray): DecodedEnvelope? {
            if (bytes.size !in 46..4 + 1 + 4 + 4 + MAX_ETAG_BYTES + MAX_RESPONSE_BODY_BYTES + 32) {
                return null
            }
            val payloadBytes = bytes.copyOfRange(0, bytes.size - 32)
            val digest = bytes.copyOfRange(bytes.size - 32, bytes.size)
            // The digest over the whole payload is checked with MessageDigest.isEqual before any
            // field is read.
            if (!MessageDigest.isEqual(sha256(payloadBytes), digest)) return null
            val payload = ByteBuffer.wrap(payloadBytes)
            val fileMagic = ByteArray(magic.size)
            payload.get(fileMagic)
            if (!fileMagic.contentEquals(magic) || payload.get().toInt() != FORMAT_VERSION) {
                return null
            }
            val eTagLength = payload.int
            val bodyLength = payload.int
            if (eTagLength !in -1..MAX_ETAG_BYTES || bodyLength !in 1..MAX_RESPONSE_BODY_BYTES) {
                return null
            }
            val expectedRemaining = bodyLength + max(eTagLength, 0)
            // The two lengths must account for every remaining byte exactly, so truncated or
            // padded payloads are rejected.
            if (payload.remaining() != expectedRemaining) return null
            val eBytes = if (eTagLength >= 0) {
                ByteArray(eTagLength).also(payload::get)
            } else {
                null
            }
            // An absent ETag decodes to null, but ETag bytes that are not valid UTF-8 make the
            // whole envelope return null.
            val eTag = eBytes?.let(::decodeETag) ?: if (eBytes != null) return null else null
            val config = ByteArray(bodyLength)
            payload.get(config)
            return DecodedEnvelope(config, eTag)
        }

        private fun restrictPermissions(file: File) {
            // Sets owner read and write, and clears execute for everyone.
            file.setReadable(true, true)
            file.setWritable(true, true)
            file.setExecutable(false, false)
        }

        private fun sha256(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * A strict decoder: malformed UTF-8 yields null instead of replacement characters.
         */
        private fun decodeETag(bytes: ByteArray): String? {
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                decoder.decode(ByteBuffer.wrap(bytes)).toString()
            } catch (_: CharacterCodingException) {
                null
            }
        }

        /**
         * A strict encoder matching decodeETag. Text that cannot be encoded becomes
         * IllegalArgumentException, which writeConfig passes on to its caller.
         */
        private fun String.encodeETag(): ByteArray {
            val encoder = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            try {
                val encoded = encoder.encode(CharBuffer.wrap(this))
                return ByteArray(encoded.remaining()).also(encoded::get)
            } catch (e: CharacterCodingException) {
                throw IllegalArgumentException("ETag is not valid Unicode", e)
            }
        }

        private fun ensureDirectory(file: File) {
            // Creates the root if it is missing, and fails if the path exists but is not a
            // directory. It then sets owner read, write and execute.
            if (!file.exists() && !file.mkdirs()) {
                throw IOException("failed to create config cache directory")
            }
            if (!file.isDirectory) {
                throw IllegalStateException("config cache root must be a directory")
            }
            file.setReadable(true, true)
            file.setWritable(true, true)
            file.setExecutable(true, true)
        }

        private fun detectAndroidRuntime(): Boolean {
            // java.vm.name reports Dalvik or ART on Android runtimes.
            val runtime = System.getProperty("java.vm.name").orEmpty()
            return runtime.equals("Dalvik", ignoreCase = true) ||
                runtime.equals("ART", ignoreCase = true)
        }
    }
}
