/*
 * Supplies network-diagnostic identities built from a 32-byte secret kept on disk. When neither
 * the secret file nor its ".bak" backup exists, the constructor fills 32 bytes from SecureRandom
 * and writes them through AtomicFile, rolling back with failWrite and rethrowing if the write
 * fails; otherwise it reads the stored bytes. installationId is a fresh UUID for each instance and
 * is not stored. identityAt derives a token from the secret, the "goods" label and the server
 * time.
 */
package com.velrator.goods.networkexperience

import android.util.AtomicFile
import com.solvilix.lib.networkexperience.NetworkDiagnosticIdentity
import com.solvilix.lib.networkexperience.DeviceTokenGenerator
import com.solvilix.lib.networkexperience.NetworkDiagnosticIdentityProvider
import java.io.File
import java.security.SecureRandom
import java.util.UUID

/** Per-installation secret stored in [directory]; created on first use, read back afterwards. */
class InstallationIdentity(directory: File) : NetworkDiagnosticIdentityProvider {
    private val installationId = UUID.randomUUID().toString()
    private val secret: ByteArray

    init {
        val file = AtomicFile(File(directory, "network-experience-installation-secret"))
        secret = if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            ByteArray(32).also { candidate ->
                SecureRandom().nextBytes(candidate)
                val stream = file.startWrite()
                try {
                    stream.write(candidate)
                    file.finishWrite(stream)
                } catch (error: Exception) {
                    file.failWrite(stream)
                    throw error
                }
            }
        } else {
            // A stored file whose length is anything but 32 bytes makes check throw
            // IllegalStateException, so construction fails.
            file.readFully().also { loaded -> check(loaded.size == 32) }
        }
    }

    override fun identityAt(serverByteTimeMs: Long): NetworkDiagnosticIdentity = NetworkDiagnosticIdentity(
        DeviceTokenGenerator.deriveToken(
            secret,
            "goods",
            serverByteTimeMs
        ),
        installationId
    )
}
