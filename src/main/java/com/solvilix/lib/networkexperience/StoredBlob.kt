/*
 * Holds a storage id, an optional label and its own copy of the bytes.
 */
package com.solvilix.lib.networkexperience

@Suppress("unused")
internal class StoredBlob(
    val storageId: String,
    bytes: ByteArray,
    val label: String?,
) {
    val bytes = bytes.copyOf()
}
