/*
 * Groups storage ids and their payloads under one transaction id, copying both so later changes to
 * the caller's lists or arrays do not affect it.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

public class StorageTransaction private constructor(public val transactionId: String, storageIdList: List<String>, payloadList: List<ByteArray>) {
    /**
     * Copied and then wrapped read-only, so changing the passed list afterwards has no effect.
     */
    public val storageIds: List<String> = Collections.unmodifiableList(ArrayList(storageIdList))
    public val payloads: List<ByteArray> = payloadList.map { it.copyOf() }
        get() = Collections.unmodifiableList(field.map { it.copyOf() })
    public companion object {
        public val FACTORY: Factory = Factory()
    }

    public class Factory { public fun create(transactionId: String, storageIds: List<String>, payloads: List<ByteArray>): StorageTransaction = StorageTransaction(transactionId, storageIds, payloads) }
}
