/*
 * Shared helpers: an identifier pattern, flushing a file to storage, and writing request identity
 * into JSON.
 */
package com.solvilix.lib.networkexperience

import android.system.Os
import android.system.OsConstants
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.File

internal val IDENTIFIER_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")

private fun fsyncPath(file: File) {
    // Opened read-only just to get a descriptor for fsync; close runs even if fsync throws.
    val descriptor = Os.open(file.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

internal fun fsyncFile(file: File) {
    fsyncPath(file)
}

internal fun JsonObject.addIdentity(identity: RequestIdentitySnapshot) {
    addProperty("installation_id", identity.installationId.toString())
    // A null user is written as an explicit JSON null, so the user_id key is always present.
    if (identity.userId == null) {
        add("user_id", JsonNull.INSTANCE)
    } else {
        addProperty("user_id", identity.userId)
    }
}
