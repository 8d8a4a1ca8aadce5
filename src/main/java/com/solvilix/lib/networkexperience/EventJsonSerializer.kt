package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets

/** JSON serialization for one event. */
object EventJsonSerializer {
    /**
     * List order is kept; an empty list becomes an empty JSON array.
     */
    private fun toJsonArray(list: List<String>): JsonArray {
        val array = JsonArray()
        list.forEach(array::add)
        return array
    }
    private fun appToJson(v: ConfigRequest): JsonObject = JsonObject().apply {
        addProperty("app_id", v.appId); addProperty("app_version", v.appVersion)
        addProperty("build_number", v.cohort); addProperty("platform", v.platform)
        addProperty("sdk_version", v.sdkVersion)
    }
    private fun tokenToJson(v: DeviceInfo2): JsonObject = JsonObject().apply {
        addProperty("app_session_id", v.appSessionId); addProperty("daily_device_token", v.dailyDeviceToken)
        // installationId is written as its toString form, not as a nested object.
        addProperty("device_token_day", v.deviceTokenDay); addProperty("installation_id", v.identity.installationId.toString())
        addProperty("token_timezone", v.timeZone); addProperty("user_id", v.identity.userId)
    }
    private fun eventToJson(v: FeedbackPacket): JsonObject = JsonObject().apply {
        // JSON keys are fixed wire names added in alphabetical order and don't follow the Kotlin
        // property names, e.g. captured_count comes from retryBudget and part_index from
        // cursorStart.
        add("app", appToJson(v.networkProfile)); addProperty("captured_count", v.retryBudget)
        addProperty("client_occurred_at", v.contextLabel); addProperty("config_version", v.contextGroup)
        add("device", tokenToJson(v.routingPolicy)); addProperty("event_id", v.contextSourceId)
        addProperty("event_type", v.bindingType); addProperty("evicted_count", v.sampleCount)
        addProperty("feedback_context_id", v.contextName); addProperty("frozen_at", v.frozenAt)
        addProperty("part_count", v.cursorEnd); addProperty("part_index", v.cursorStart)
        addProperty("promoted_count", v.maxBatch)
        add("request_ids", toJsonArray(v.partIds)); addProperty("schema_version", v.schemaVersion)
        addProperty("window_ended_at", v.sealedAt); addProperty("window_started_at", v.windowStartedAt)
    }
    /** Serializes the event as UTF-8 JSON bytes. */
    fun toJsonBytes(event: FeedbackPacket): ByteArray =
        eventToJson(event).toString().toByteArray(StandardCharsets.UTF_8)
}
