/*
 * Keeps an insertion-ordered buffer of request payloads, limited by a byte budget and unique by
 * requestId, and hands out immutable copies of it. put stores a copy, then drops the oldest
 * entries until the total fits maxBytes. snapshot copies every entry and marks unconsumed ones
 * consumed, so each entry is reported fresh at most once. applySettings changes the budget and
 * trims at once. Public methods lock on the instance, so the list, totalBytes and evictedCount
 * change together.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections

internal class FeedbackFreezer private constructor(private var maxBytes: Int) {

    class FrozenPart private constructor(
        val requestId: String,
        payloadBytes: ByteArray,
        /** True only for the first snapshot that reports this entry. */
        val fresh: Boolean,
    ) {
        /**
         * Copied in and again on each read, so neither the caller's array nor a returned one can
         * alter the stored bytes.
         */
        private val bytes = payloadBytes.copyOf()
        val payloadBytes: ByteArray get() = bytes.copyOf()

        companion object ItemFactory {
            fun create(
                requestId: String,
                payloadBytes: ByteArray,
                fresh: Boolean,
            ): FrozenPart = FrozenPart(requestId, payloadBytes, fresh)
        }
    }

    class FrozenBatch private constructor(
        list: List<FrozenPart>,
        val entryCount: Int,
        /** Entries that were marked consumed for the first time by this snapshot. */
        val newlyConsumed: Int,
        val evictedCount: Int,
        val oldestTimestamp: Long?,
    ) {
        val entries: List<FrozenPart> = Collections.unmodifiableList(ArrayList(list))

        companion object SnapshotFactory {
            fun create(
                snapshots: List<FrozenPart>,
                entryCount: Int,
                newlyConsumed: Int,
                evictedCount: Int,
                oldestTimestamp: Long?,
            ): FrozenBatch = FrozenBatch(snapshots, entryCount, newlyConsumed, evictedCount, oldestTimestamp)
        }
    }

    private class Entry(
        val requestId: String,
        val payloadBytes: ByteArray,
        val timestamp: Long,
        var consumed: Boolean,
    )

    private val entries = ArrayList<Entry>()
    private var totalBytes = 0
    private var evictedCount = 0

    fun put(
        requestId: String,
        payloadBytes: ByteArray,
        timestamp: Long,
        consumed: Boolean,
    ): Boolean = synchronized(this) {
        // A duplicate id is refused without counting as an eviction; the lookup scans every entry.
        if (entries.any { it.requestId == requestId }) return false
        // An empty or oversized payload counts as one eviction and is never stored.
        if (payloadBytes.isEmpty() || payloadBytes.size > maxBytes) {
            addEvicted(1L)
            return false
        }
        val bytes = payloadBytes.copyOf()
        entries.add(Entry(requestId, bytes, timestamp, consumed))
        totalBytes += bytes.size
        evictOverflow()
        true
    }

    fun snapshot(): FrozenBatch = synchronized(this) {
        val snapshots = ArrayList<FrozenPart>(entries.size)
        var newlyConsumed = 0
        for (entry in entries) {
            // Fresh only on the first snapshot after an unconsumed put; later snapshots report
            // false.
            val fresh = !entry.consumed
            if (fresh) {
                entry.consumed = true
                newlyConsumed++
            }
            snapshots.add(FrozenPart.create(entry.requestId, entry.payloadBytes, fresh))
        }
        val total = snapshots.size
        // Null when the buffer is empty.
        val oldest = entries.minOfOrNull { it.timestamp }
        FrozenBatch.create(snapshots, total, newlyConsumed, evictedCount, oldest)
    }

    fun applySettings(settings: UploadSettings): Unit = synchronized(this) {
        maxBytes = settings.maxBytes
        evictOverflow()
    }

    fun clear() = synchronized(this) {
        // Also resets the eviction counter, so later batches count from zero.
        entries.clear(); totalBytes = 0; evictedCount = 0
    }

    private fun evictOverflow() {
        var removeUntil = 0
        // Subtracts sizes from the oldest entry onward: with maxBytes 10 and sizes 4, 5, 3, the
        // total 12 drops to 8 after one removal.
        while (totalBytes > maxBytes) totalBytes -= entries[removeUntil++].payloadBytes.size
        if (removeUntil > 0) { entries.subList(0, removeUntil).clear(); addEvicted(removeUntil.toLong()) }
    }

    private fun addEvicted(count: Long) {
        if (count <= 0L) return
        val delta = count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Saturates at Int.MAX_VALUE instead of wrapping negative.
        evictedCount = if (evictedCount <= Int.MAX_VALUE - delta) evictedCount + delta else Int.MAX_VALUE
    }

    companion object ReplayBufferFactory {
        fun create(settings: UploadSettings): FeedbackFreezer = FeedbackFreezer(settings.maxBytes)
    }
}
