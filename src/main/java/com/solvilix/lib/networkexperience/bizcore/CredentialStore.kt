/*
 * Keeps one set of credentials in memory and in a file. The file holds the encoded text, which is
 * decoded through the injected function on each parse. load reads the file once and caches the
 * result, even a null, while save accepts a new set only when none exists yet.
 */
package com.solvilix.lib.networkexperience.bizcore

import java.io.File

internal class CredentialStore(
    private val file: File,
    private val decode: (String) -> String?,
) {
    private var loaded = false
    private var cached: Credentials? = null

    private fun parseCredentials(response: String): Credentials? {
        return try {
            // The encoded text must be non-empty and at most 4 KiB, and the decoded text at most 2
            // KiB.
            if (response.isEmpty() || response.toByteArray().size > maxCredentialJSONBytes) {
                return null
            }
            val data = decode(response)
            if (data == null || data.toByteArray().size > maxCredentialDataBytes) {
                return null
            }
            val fields = parseJsonFields(
                data,
                setOf("account_id", "secret_key"),
            ) ?: return null
            Credentials(
                fields.getValue("account_id"),
                fields.getValue("secret_key"),
            ).takeIf(Credentials::isValid)
        } catch (_: Exception) {
            null
        }
    }

    @Synchronized
    fun save(body: ByteArray): Boolean {
        if (body.size > maxCredentialRefreshBytes) return false
        val text = decodeUtf8(body) ?: return false
        val encoded = parseJsonFields(text, setOf("data"))?.get("data") ?: return false
        val credentials = parseCredentials(encoded) ?: return false
        val current = load()
        // Existing credentials are never replaced. A matching response still reports true.
        if (current != null) {
            return current.accountID == credentials.accountID &&
                current.secretKey == credentials.secretKey
        }

        // The memory copy is set before writing, so the credentials stay in use even if the file
        // write fails, which is why both outcomes return true.
        cached = credentials
        loaded = true
        val temporary = File("${file.path}.tmp")
        return try {
            file.parentFile?.mkdirs()
            // Writes to a side file, syncs it to disk and renames it over the target, so a partly
            // written file is not left at the target path.
            temporary.outputStream().use {
                it.write(encoded.toByteArray(Charsets.UTF_8))
                it.fd.sync()
            }
            check(temporary.renameTo(file))
            true
        } catch (_: Exception) {
            temporary.delete()
            true
        }
    }

    @Synchronized
    fun load(): Credentials? {
        if (!loaded) {
            // This is set first, so a missing or unreadable file is not retried. A file over 4 KiB
            // makes readBounded throw and gives null.
            loaded = true
            cached = try {
                file.inputStream().use {
                    decodeUtf8(readBounded(it, maxCredentialJSONBytes))
                        ?.let(::parseCredentials)
                }
            } catch (_: Exception) {
                null
            }
        }
        return cached
    }
}
