/*
 * Turns a frozen batch of entries into serialized feedback events, each within a byte limit.
 * planWithLimit splits the entries' request ids into parts greedily. It sizes each candidate part
 * by serializing a whole packet built with a placeholder event id, and repeats the split until the
 * part count it assumed equals the count it got, since that count is written into every packet. It
 * then takes one event id per part from the provider and rejects ids that fail to build an event,
 * fail UUID parsing or repeat. Finally it serializes each part with its real event and checks the
 * size again.
 */
package com.solvilix.lib.networkexperience

import com.solvilix.lib.networkexperience.FeedbackFreezer.FrozenBatch
import java.util.Collections
import java.util.UUID

internal object NetworkFeedbackPlanner {
    /**
     * Plans with a fixed limit of 16384 bytes per serialized event.
     */
    fun plan(
        freeze: FrozenBatch,
        context: FeedbackEnvelope,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        eventIdProvider: (Int, Int) -> String
    ): List<EncodedEvent> {
        return planWithLimit(
            freeze = freeze,
            context = context,
            timestampMilliseconds = timestampMilliseconds,
            windowSeconds = windowSeconds,
            byteLimit = 16384,
            eventIdProvider = eventIdProvider
        )
    }

    /**
     * Worked example for batchFrozenAt: an oldest time of 1_700 s becomes 1_700_000 ms, so a
     * timestamp of 1_699_000 ms wins; a freeze with no oldest time uses the timestamp.
     */
    private fun buildPacket(
        event: NetworkDiagnosticEvent,
        freeze: FrozenBatch,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        partIndex: Int,
        partCount: Int,
        requestIds: List<String>
    ): FeedbackPacket {
        // The freeze time (the oldest entry's, kept in seconds) never lies after the timestamp.
        val batchFrozenAt = freeze.oldestTimestamp?.let { seconds ->
            minOf(
                safeMultiply(seconds.toLong(), 1000L),
                timestampMilliseconds
            )
        } ?: timestampMilliseconds

        // The freeze counts are the same in every part; only index, count and ids vary between
        // parts.
        return PacketBuilder.build(
            event,
            timestampMilliseconds,
            windowSeconds,
            UploadBatchPart.create(
                partIndex = partIndex,
                partCount = partCount,
                requestIds = requestIds,
                capturedCount = freeze.entryCount,
                promotedCount = freeze.newlyConsumed,
                evictedCount = freeze.evictedCount
            ),
            batchFrozenAt
        )
    }

    /**
     * The placeholder id has canonical UUID length, so the measured size matches the final size
     * only when the real id serializes to that same length.
     */
    private fun measureEventSize(
        context: FeedbackEnvelope,
        freeze: FrozenBatch,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        partIndex: Int,
        partCount: Int,
        requestIds: List<String>
    ): Int {
        val sentinelEvent =
            context.buildEvent(eventId = "00000000-0000-4000-8000-000000000000")
        val binding = buildPacket(
            sentinelEvent,
            freeze,
            timestampMilliseconds,
            windowSeconds,
            partIndex,
            partCount,
            requestIds
        )
        return EventJsonSerializer.toJsonBytes(binding).size
    }

    /**
     * Its one caller is the empty-ids branch of splitIntoBatches.
     */
    private fun checkEventSize(
        context: FeedbackEnvelope,
        freeze: FrozenBatch,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        partIndex: Int,
        partCount: Int,
        requestIds: List<String>,
        byteLimit: Int
    ) {
        val size = measureEventSize(
            context = context,
            freeze = freeze,
            timestampMilliseconds = timestampMilliseconds,
            windowSeconds = windowSeconds,
            partIndex = partIndex,
            partCount = partCount,
            requestIds = requestIds
        )
        if (size > byteLimit) {
            throw NetworkFeedbackBindingPlanningException.EventTooLarge.create()
        }
    }

    /**
     * Fills parts in input order, at most 300 ids each, adding an id only if the whole packet
     * still fits; with five ids and room for two, the parts are [a, b], [c, d], [e]. partCount is
     * the caller's current guess.
     */
    private fun splitIntoBatches(
        requestIds: List<String>,
        context: FeedbackEnvelope,
        freeze: FrozenBatch,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        partCount: Int,
        byteLimit: Int
    ): List<List<String>> {
        // No ids still gives one part, sent as a single event once that event alone is known to
        // fit.
        if (requestIds.isEmpty()) {
            checkEventSize(
                context,
                freeze,
                timestampMilliseconds,
                windowSeconds,
                0,
                partCount,
                emptyList(),
                byteLimit
            )
            return listOf(emptyList())
        }

        val batches = mutableListOf<List<String>>()
        val total = requestIds.size
        var index = 0

        while (index < total) {
            val partIndex = batches.size
            val batch = mutableListOf<String>()

            while (
                index < total &&
                batch.size < 300
            ) {
                // Measuring a copy leaves the batch unchanged when the id is rejected; each step
                // reserializes the whole candidate.
                val candidateIds = ArrayList(batch).apply {
                    add(requestIds[index])
                }
                val candidateSize = measureEventSize(
                    context = context,
                    freeze = freeze,
                    timestampMilliseconds = timestampMilliseconds,
                    windowSeconds = windowSeconds,
                    partIndex = partIndex,
                    partCount = partCount,
                    requestIds = candidateIds
                )

                if (candidateSize <= byteLimit) {
                    batch.add(requestIds[index])
                    index += 1
                    continue
                }

                // An id too large on its own can never be placed, so planning fails; otherwise
                // break closes this part and the same id opens the next.
                if (batch.isEmpty()) {
                    throw NetworkFeedbackBindingPlanningException.EventTooLarge.create()
                }

                break
            }

            batches.add(Collections.unmodifiableList(batch))
        }

        return batches
    }

    internal fun planWithLimit(
        freeze: FrozenBatch,
        context: FeedbackEnvelope,
        timestampMilliseconds: Long,
        windowSeconds: Int,
        byteLimit: Int,
        eventIdProvider: (Int, Int) -> String
    ): List<EncodedEvent> {
        val requestIds = freeze.entries.map { part -> part.requestId }
        var partCount = 1
        var batches = splitIntoBatches(
            requestIds = requestIds,
            context = context,
            freeze = freeze,
            timestampMilliseconds = timestampMilliseconds,
            windowSeconds = windowSeconds,
            partCount = partCount,
            byteLimit = byteLimit
        )

        // The part count is part of every event, so split again until it is stable.
        var iterations = 0
        // A first pass with partCount 1 giving 3 parts and a second with 3 giving 3 ends after one
        // retry; a count that keeps changing fails with EventTooLarge once it has re-split n + 1
        // times without settling.
        val maxIterations = requestIds.size + 1
        while (batches.size != partCount) {
            partCount = batches.size

            iterations += 1
            if (iterations > maxIterations) {
                throw NetworkFeedbackBindingPlanningException.EventTooLarge.create()
            }

            batches = splitIntoBatches(
                requestIds = requestIds,
                context = context,
                freeze = freeze,
                timestampMilliseconds = timestampMilliseconds,
                windowSeconds = windowSeconds,
                partCount = partCount,
                byteLimit = byteLimit
            )
        }

        // Called once per part, in index order, with the final part count.
        val eventIds = batches.indices.map { partIndex ->
            eventIdProvider(partIndex, batches.size)
        }

        // Only IllegalArgumentException from buildEvent becomes InvalidEventId; other exceptions
        // propagate.
        val events = eventIds.map { eventId ->
            try {
                context.buildEvent(eventId = eventId)
            } catch (error: IllegalArgumentException) {
                throw NetworkFeedbackBindingPlanningException.InvalidEventId.create()
            }
        }

        val parsedIds = eventIds.map { eventId ->
            try {
                UUID.fromString(eventId)
            } catch (error: IllegalArgumentException) {
                throw NetworkFeedbackBindingPlanningException.InvalidEventId.create()
            }
        }

        // Compared as parsed UUIDs, so strings differing only in hex letter case count as
        // duplicates.
        if (parsedIds.toSet().size != parsedIds.size) {
            throw NetworkFeedbackBindingPlanningException.DuplicateEventId.create()
        }

        val encodedEvents = ArrayList<EncodedEvent>(batches.size)

        for (partIndex in batches.indices) {
            val batch = batches[partIndex]
            val binding = buildPacket(
                event = events[partIndex],
                freeze = freeze,
                timestampMilliseconds = timestampMilliseconds,
                windowSeconds = windowSeconds,
                partIndex = partIndex,
                partCount = batches.size,
                requestIds = batch
            )

            // The real id replaces the placeholder here, so the size is checked again.
            val eventBytes = EventJsonSerializer.toJsonBytes(binding)
            if (eventBytes.size > byteLimit) {
                throw NetworkFeedbackBindingPlanningException.EventTooLarge.create()
            }

            encodedEvents.add(EncodedEvent.FACTORY.create(binding, eventBytes))
        }

        return Collections.unmodifiableList(ArrayList(encodedEvents))
    }
}

/** a * b, saturating at Long's bounds instead of overflowing. */
internal fun safeMultiply(a: Long, b: Long): Long = try {
    Math.multiplyExact(a, b)
} catch (_: ArithmeticException) {
    // Equal signs overflow upward, otherwise downward; safeMultiply(Long.MAX_VALUE / 500, 1000)
    // returns Long.MAX_VALUE.
    if ((a < 0) == (b < 0)) Long.MAX_VALUE else Long.MIN_VALUE
}
