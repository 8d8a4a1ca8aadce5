/*
 * Pairs a storage identifier with an optional tag, and has no behavior.
 */
package com.solvilix.lib.networkexperience

internal class StorageEntry(
    val storageId: String,
    val tag: String?,
)
