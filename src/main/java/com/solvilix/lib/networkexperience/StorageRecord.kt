/*
 * Pairs an id with bytes that are copied on the way in and on each read.
 */
package com.solvilix.lib.networkexperience

class StorageRecord(
    val storageId: String,
    bytes: ByteArray,
) {
    private val storedBytes = bytes.copyOf()

    val bytes: ByteArray
        get() {
            return storedBytes.copyOf()
        }
}
