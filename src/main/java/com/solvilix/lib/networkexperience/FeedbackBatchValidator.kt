/*
 * Guards the reliable queue for feedback batches. commit cross-checks a frozen batch against its
 * encoded binding parts. It then appends the fresh entries' payloads, followed by the part bytes,
 * as one named batch and commits it. recover has no freeze to compare with, so it rebuilds the
 * same promoted-request list and counts purely from the JSON of an already prepared transaction
 * before committing it by transaction id. Both paths give the first promotedCount committed
 * storage ids to promotions and the rest to bindings, and structural mismatches raise
 * InvalidBindingPlan.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

/**
 * 反馈批次校验器。
 *
 * 校验冻结快照与计划分片是否一致后写入可靠队列，或从已准备的批次中恢复提交结果。
 */
internal object FeedbackBatchValidator {
    /**
     * Both validations run before the queue is touched, so a rejected plan writes nothing. The
     * record id is the first part's eventId, which parsePreparedBatch later requires to equal the
     * first binding part's event_id during recovery.
     */
    @Throws(IOException::class)
    fun commit(
        freeze: FeedbackFreezer.FrozenBatch,
        plannedParts: List<EncodedEvent>,
        queue: ReliableEventQueue,
    ): CommitResult {
        val promotedParts = selectPromotedParts(freeze)
        verifyPartsMatchPlan(freeze, plannedParts)
        for (part in promotedParts) {
            // Each promoted payload must be 1 to 16,384 bytes, so an empty payload fails just as
            // an oversized one does.
            if (part.payloadBytes.size !in 1..16_384) {
                throw NetworkFeedbackReliableBatchCommitException.InvalidPromotionPayload()
            }
        }
        // Promotions come first and bindings after. With 2 fresh entries and 3 parts, this list
        // holds 5 payloads; storage ids 0–1 then map to promotions and ids 2–4 to bindings.
        val payloads = promotedParts.map { it.payloadBytes } + plannedParts.map { it.encodedBytes }
        // The 8,192-payload cap is checked before anything is appended.
        if (payloads.size > 8_192) throw ReliableEventQueueFullException()
        // first() cannot fail here because verifyPartsMatchPlan has already rejected an empty
        // plan.
        val recordId = plannedParts.first().event.eventId
        queue.appendNamedBatch(recordId, payloads)
        val snapshot = queue.commitNamedBatch(recordId)
        val promotedCount = promotedParts.size
        // limit comes from the queue snapshot's evictedCount rather than from the freeze.
        return CommitResult.create(
            promotedRequestIds = promotedParts.map { it.requestId },
            promotionStorageIds = snapshot.storageIds.take(promotedCount),
            bindingStorageIds = snapshot.storageIds.drop(promotedCount),
            limit = snapshot.evictedCount,
            feedbackContextId = plannedParts.first().event.feedbackContextId,
        )
    }

    private fun selectPromotedParts(freeze: FeedbackFreezer.FrozenBatch): List<FeedbackFreezer.FrozenPart> {
        // The freeze's counts must match its entries and request ids must be unique. evictedCount
        // is only range-checked here and is compared with each event in verifyPartsMatchPlan.
        val promotedParts = freeze.entries.filter { it.fresh }
        // Example: a freeze with 4 entries, 1 of them fresh, needs entryCount 4 and newlyConsumed
        // 1. A request id repeated anywhere among the entries fails.
        val valid = freeze.entryCount == freeze.entries.size &&
            freeze.newlyConsumed == promotedParts.size &&
            freeze.evictedCount >= 0 &&
            freeze.entries.map { it.requestId }.toSet().size == freeze.entries.size
        if (!valid) throw NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
        return promotedParts
    }

    /**
     * Each planned part must restate the freeze's counts and carry its own index. It must also
     * serialize back to exactly its stored bytes, have an event id unique regardless of case, and
     * share the first part's header. Concatenating every part's requestIds must reproduce the
     * freeze entries' ids.
     */
    private fun verifyPartsMatchPlan(
        freeze: FeedbackFreezer.FrozenBatch,
        plannedParts: List<EncodedEvent>,
    ) {
        if (plannedParts.isEmpty()) throw NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
        val first = plannedParts.first().event
        val sources = HashSet<String>()
        val planned = mutableListOf<String>()
        for ((index, part) in plannedParts.withIndex()) {
            val event = part.event
            val encoded = part.encodedBytes
            // Each part carries its own position and the plan size. With 3 parts, partIndex is
            // 0, 1, 2 and partCount is always 3.
            val sameFrozenFacts = event.partIndex == index &&
                event.partCount == plannedParts.size &&
                event.capturedCount == freeze.entryCount &&
                event.promotedCount == freeze.newlyConsumed &&
                event.evictedCount == freeze.evictedCount
            // Re-serializing the event and comparing bytes ties the bytes to be queued to the
            // event fields checked above.
            if (!sameFrozenFacts ||
                encoded.size !in 1..16_384 ||
                !encoded.contentEquals(EventJsonSerializer.toJsonBytes(event))
            ) {
                throw NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
            }
            // Event ids are lowercased before insertion, so ids that differ only in case count as
            // duplicates.
            if (!sources.add(event.eventId.lowercase(Locale.ROOT)) || !isSameHeader(first, event)) {
                throw NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
            }
            planned += event.requestIds
        }
        // This is list equality, so order and multiplicity both matter. Entries [a, b] with parts
        // holding [b] then [a] fail.
        val selected = freeze.entries.map { it.requestId }
        if (planned != selected) {
            throw NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
        }
    }

    /**
     * All facts come from parsing the stored payloads. The result's limit uses the evicted_count
     * stored in the JSON, not the queue snapshot.
     */
    @Throws(ReliableEventQueueFullException::class)
    fun recover(prepared: StorageTransaction, queue: ReliableEventQueue): CommitResult {
        val result = parsePreparedBatch(prepared)
        val snapshot = queue.commitNamedBatch(prepared.transactionId)
        val promotedCount = result.promotedRequestIds.size
        return CommitResult.create(
            promotedRequestIds = result.promotedRequestIds,
            promotionStorageIds = snapshot.storageIds.take(promotedCount),
            bindingStorageIds = snapshot.storageIds.drop(promotedCount),
            limit = result.evictedCount,
            feedbackContextId = result.feedbackContextId,
        )
    }

    /**
     * The payload count must match the storage id count, and both the event types and their order
     * are validated from the stored bytes alone.
     */
    private fun parsePreparedBatch(prepared: StorageTransaction): PromotionResult {
        val payloads = prepared.payloads
        if (payloads.size != prepared.storageIds.size) throw invalidRecoveredBatch()
        val promotedRequestIds = mutableListOf<String>()
        val parts = mutableListOf<JsonObject>()
        var sawFeedbackPart = false
        for (payload in payloads) {
            val item = payload.toJsonObject()
            when (item.requiredString("event_type")) {
                "network_request" -> {
                    // Payloads must be a run of network_request items followed by
                    // network_feedback_binding items; a request that appears after any binding
                    // part is rejected.
                    if (sawFeedbackPart) throw invalidRecoveredBatch()
                    promotedRequestIds += item.requiredId("request_id")
                }
                "network_feedback_binding" -> {
                    sawFeedbackPart = true
                    parts += item
                }
                else -> throw invalidRecoveredBatch()
            }
        }
        // A batch with no binding part, or with a repeated promoted request id, is rejected.
        if (parts.isEmpty() || promotedRequestIds.toSet().size != promotedRequestIds.size) {
            throw invalidRecoveredBatch()
        }
        val first = parts.first()
        // The first binding part's event_id must equal the transaction id, which links the
        // prepared transaction to the record id used by commit.
        if (first.requiredUuid("event_id") != prepared.transactionId) {
            throw invalidRecoveredBatch()
        }
        // firstPayload is the first part without its per-part fields. Every other part must equal
        // it after the same removal, so the header, part_count and the three counts agree across
        // all parts.
        val firstPayload = first.withoutPartIdentity()
        val seenParts = HashSet<String>()
        val requestIds = mutableListOf<String>()
        for ((index, part) in parts.withIndex()) {
            // The key set must match exactly, so any extra or missing key fails.
            val validKeys = part.keySet() == allowedKeys
            val validIdentity = part.requiredInt("part_index") == index &&
                part.requiredInt("part_count") == parts.size &&
                part.withoutPartIdentity() == firstPayload && seenParts.add(part.requiredUuid("event_id"))
            if (!validKeys || !validIdentity) throw invalidRecoveredBatch()
            requestIds += part.requiredIdList("request_ids")
        }
        // Example: binding request_ids [a, b, c] with promoted [a, c] passes only if
        // captured_count is 3 and promoted_count is 2. Promoted [c, a] fails containsInOrder.
        if (requestIds.toSet().size != requestIds.size ||
            first.requiredInt("captured_count") != requestIds.size ||
            first.requiredInt("promoted_count") != promotedRequestIds.size ||
            !promotedRequestIds.containsInOrder(requestIds)
        ) {
            throw invalidRecoveredBatch()
        }
        return PromotionResult(promotedRequestIds, first.requiredInt("evicted_count"),
            first.requiredId("feedback_context_id"))
    }

    /**
     * Checks that this list is a subsequence of values with a single forward scan. For [a, c] in
     * [a, b, c], a matches at 0, then c at 2, giving true. For [c, a], c matches at 2 and the scan
     * runs out before a, giving false. An empty receiver returns true.
     */
    private fun List<String>.containsInOrder(values: List<String>): Boolean {
        var valueIndex = 0
        for (entry in this) {
            while (valueIndex < values.size && values[valueIndex] != entry) valueIndex++
            if (valueIndex == values.size) return false
            valueIndex++
        }
        return true
    }

    private fun JsonObject.withoutPartIdentity(): JsonObject {
        // Works on a deep copy so the caller's part is left intact.
        val copy = deepCopy()
        copy.remove("event_id")
        copy.remove("part_index")
        copy.remove("request_ids")
        return copy
    }

    /**
     * The app and device comparisons cover only the fields listed in isSameSpec and
     * isSamePartMeta.
     */
    private fun isSameHeader(first: FeedbackPacket, other: FeedbackPacket): Boolean {
        return first.schemaVersion == other.schemaVersion &&
            first.eventType == other.eventType &&
            first.clientOccurredAt == other.clientOccurredAt &&
            first.app.isSameSpec(other.app) &&
            first.device.isSamePartMeta(other.device) &&
            first.configVersion == other.configVersion &&
            first.feedbackContextId == other.feedbackContextId &&
            first.frozenAt == other.frozenAt &&
            first.windowStartedAt == other.windowStartedAt &&
            first.windowEndedAt == other.windowEndedAt
    }

    private fun ConfigRequest.isSameSpec(other: ConfigRequest): Boolean {
        return appId == other.appId &&
            appVersion == other.appVersion &&
            buildNumber == other.buildNumber &&
            sdkVersion == other.sdkVersion &&
            platform == other.platform
    }

    private fun DeviceInfo2.isSamePartMeta(other: DeviceInfo2): Boolean {
        return appSessionId == other.appSessionId &&
            dailyDeviceToken == other.dailyDeviceToken &&
            deviceTokenDay == other.deviceTokenDay &&
            timeZone == other.timeZone &&
            identity.installationId == other.identity.installationId &&
            identity.userId == other.identity.userId
    }

    private fun invalidRecoveredBatch(): NetworkFeedbackReliableBatchCommitException {
        return NetworkFeedbackReliableBatchCommitException.InvalidBindingPlan()
    }

    /**
     * Malformed or unmappable bytes raise an error here instead of being replaced, and are
     * reported as an invalid batch.
     */
    private fun ByteArray.toJsonObject(): JsonObject {
        val text = try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(this))
                .toString()
        } catch (_: Exception) {
            throw invalidRecoveredBatch()
        }
        return UuidValidator.parseJsonObject(text) ?: throw invalidRecoveredBatch()
    }

    private fun JsonObject.requiredString(name: String): String {
        val element = get(name) ?: throw invalidRecoveredBatch()
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isString) {
            throw invalidRecoveredBatch()
        }
        return element.asString
    }

    private fun JsonObject.requiredId(name: String): String {
        val value = requiredString(name)
        if (!idPattern.matches(value)) throw invalidRecoveredBatch()
        return value
    }

    /**
     * Only the canonical form passes. UUID.toString() yields lowercase hex in full 8-4-4-4-12
     * form, so an uppercase or shortened id fails the equality check even if it parses.
     */
    private fun JsonObject.requiredUuid(name: String): String {
        val value = requiredString(name)
        val canonical = try {
            UUID.fromString(value).toString()
        } catch (_: IllegalArgumentException) {
            throw invalidRecoveredBatch()
        }
        if (value != canonical) throw invalidRecoveredBatch()
        return value
    }

    private fun JsonObject.requiredInt(name: String): Int {
        val element = get(name) ?: throw invalidRecoveredBatch()
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw invalidRecoveredBatch()
        }
        // The number is checked through its string form. The pattern rejects signs, decimals,
        // exponents and leading zeros, and toIntOrNull then rejects values above Int.MAX_VALUE.
        val value = element.asString
        if (!wholeNumberPattern.matches(value)) throw invalidRecoveredBatch()
        return value.toIntOrNull() ?: throw invalidRecoveredBatch()
    }

    private fun JsonObject.requiredIdList(name: String): List<String> {
        val element = get(name) ?: throw invalidRecoveredBatch()
        if (!element.isJsonArray) throw invalidRecoveredBatch()
        return element.asJsonArray.map { item ->
            if (!item.isJsonPrimitive || !item.asJsonPrimitive.isString) {
                throw invalidRecoveredBatch()
            }
            val value = item.asString
            // Each list item must be a string matching the same id pattern as single ids, so a
            // number or null element fails.
            if (!idPattern.matches(value)) throw invalidRecoveredBatch()
            value
        }
    }

    /**
     * Accepts 0 or a digit run without a leading zero, such as 7 or 120 but not 007.
     */
    private val wholeNumberPattern = Regex("^(0|[1-9][0-9]*)$")
    /**
     * Ids are 1 to 128 characters drawn from letters, digits and the characters . _ : -.
     */
    private val idPattern = Regex("^[A-Za-z0-9._:-]{1,128}$")

    /**
     * Binding parts must carry exactly these keys.
     */
    private val allowedKeys = setOf(
        "schema_version",
        "event_type",
        "event_id",
        "client_occurred_at",
        "app",
        "device",
        "config_version",
        "feedback_context_id",
        "frozen_at",
        "window_started_at",
        "window_ended_at",
        "part_index",
        "part_count",
        "request_ids",
        "captured_count",
        "promoted_count",
        "evicted_count",
    )

    /**
     * Holds what recover takes from parsing: promoted request ids in payload order, plus the
     * stored evicted_count and feedback_context_id.
     */
    private class PromotionResult(
        val promotedRequestIds: List<String>,
        val evictedCount: Int,
        val feedbackContextId: String,
    )
}
