/*
 * Builds one Gson object per FeedbackPacket, with an app object nested from its ConfigRequest and
 * a device object nested from its DeviceInfo2, then renders it as UTF-8 bytes. toJsonBytes is the
 * only entry point, and the private helpers each build one sub-object and keep no state, so
 * concurrent calls share nothing.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets

/** JSON serialization for one event. */
object EventJsonSerializer {
    /**
     * Keeps the list order, and an empty list yields an empty JSON array rather than dropping the
     * key.
     */
    private fun toJsonArray(list: List<String>): JsonArray {
        val array = JsonArray()
        list.forEach(array::add)
        return array
    }
    private fun appToJson(v: ConfigRequest): JsonObject = JsonObject().apply {
        addProperty("app_id", v.appId); addProperty("app_version", v.appVersion)
        addProperty("build_number", v.buildNumber); addProperty("platform", v.platform)
        addProperty("sdk_version", v.sdkVersion)
    }
    private fun tokenToJson(v: DeviceInfo2): JsonObject = JsonObject().apply {
        addProperty("app_session_id", v.appSessionId); addProperty("daily_device_token", v.dailyDeviceToken)
        // installation_id is written as the string form of its value, and user_id comes from the
        // same nested identity.
        addProperty("device_token_day", v.deviceTokenDay); addProperty("installation_id", v.identity.installationId.toString())
        addProperty("token_timezone", v.timeZone); addProperty("user_id", v.identity.userId)
    }
    /**
     * The nested objects are added as JSON objects, not strings, so app and device appear inline
     * in the output.
     */
    private fun eventToJson(v: FeedbackPacket): JsonObject = JsonObject().apply {
        // JSON keys are fixed wire names added in alphabetical order.
        add("app", appToJson(v.app)); addProperty("captured_count", v.capturedCount)
        addProperty("client_occurred_at", v.clientOccurredAt); addProperty("config_version", v.configVersion)
        add("device", tokenToJson(v.device)); addProperty("event_id", v.eventId)
        addProperty("event_type", v.eventType); addProperty("evicted_count", v.evictedCount)
        addProperty("feedback_context_id", v.feedbackContextId); addProperty("frozen_at", v.frozenAt)
        addProperty("part_count", v.partCount); addProperty("part_index", v.partIndex)
        addProperty("promoted_count", v.promotedCount)
        add("request_ids", toJsonArray(v.requestIds)); addProperty("schema_version", v.schemaVersion)
        addProperty("window_ended_at", v.windowEndedAt); addProperty("window_started_at", v.windowStartedAt)
    }
    /** Serializes the event as UTF-8 JSON bytes. */
    fun toJsonBytes(event: FeedbackPacket): ByteArray =
        eventToJson(event).toString().toByteArray(StandardCharsets.UTF_8)
}
