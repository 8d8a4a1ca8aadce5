/*
 * Turns a DiagnosticEvent into a size-checked UTF-8 JSON payload. buildEvent assembles a Gson tree
 * from the event's values plus fixed constants, delegating nested objects to the small builders
 * below. canonicalize then serializes that tree with object keys sorted. encodeToBytes strictly
 * encodes the resulting string and rejects payloads over 16384 bytes. The target object is built
 * twice, once for source_snapshot and once for group_key, so both carry the same host and
 * route_id.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

object NetworkDiagnosticEventJsonEncoder {
    /**
     * Throws CharacterCodingException if the string cannot be encoded as UTF-8, for example an
     * unpaired surrogate, and IllegalArgumentException from require when the payload is too large.
     */
    @Throws(CharacterCodingException::class)
    fun encodeToBytes(event: DiagnosticEvent): ByteArray {
        val json = buildEvent(event).canonicalize()
        val bytes = StandardCharsets.UTF_8
            .newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(json))
        // The encoder's buffer can have spare capacity, so only remaining() bytes are copied into
        // an exactly sized array.
        val payload = ByteArray(bytes.remaining())
        bytes.get(payload)
        // The limit counts bytes, not characters, so it is checked after encoding: 6000 three-byte
        // characters encode to 18000 bytes and fail.
        require(payload.size <= 16384) {
            "diagnostic event exceeds Contract v1 limit"
        }
        return payload
    }

    private fun buildEvent(event: DiagnosticEvent): JsonObject = JsonObject().apply {
        addProperty("schema_version", "1.0.0")
        addProperty("config_version", event.configVersionValue)
        addProperty("event_id", event.eventIdValue)
        addProperty("diagnostic_id", event.diagnosticIdValue)
        addProperty("event_type", "network_diagnostic")
        addProperty("diagnostic_type", "dns_resolver")
        addProperty("client_occurred_at", event.sourceOccurredAtValue)
        add("app", buildApp(event.appValue))
        add("device", buildDevice(event.deviceInfoValue))
        add("source_snapshot", buildSourceSnapshot(event))
        // The original condition carries the event's own resolver source, while the comparison
        // condition below is always "httpdns".
        add("original_condition", buildResolverCondition(event.resolverSourceValue.wireValue))
        addProperty("original_outcome", event.originalOutcomeValue)
        addProperty("comparison_variable", "resolver_source")
        add("comparison_condition", buildResolverCondition("httpdns"))
        addProperty("comparison_outcome", event.resolutionOutcomeValue.wireValue)
        addProperty("elapsed_ms", event.latencyMsValue.toLong())
        addProperty("transferred_bytes", event.transferredBytesValue)
        // Repeats the snapshot's request dimensions but replaces the client timestamp with
        // window_started_at and adds the daily device token.
        add("group_key", buildGroupKey(event))
        add(
            "evidence",
            JsonObject().apply {
                addProperty("rule_version", "1")
                addProperty("mode", "direct")
                addProperty("confidence_cap", "confirmed")
            },
        )
        addProperty("confidence", event.confirmationValue)
        addProperty("source_request_id", event.sourceRequestIdValue)
    }

    private fun buildApp(config: ConfigRequest): JsonObject = JsonObject().apply {
        addProperty("app_id", config.appId)
        addProperty("app_version", config.appVersion)
        addProperty("build_number", config.buildNumber)
        addProperty("platform", config.platform)
        addProperty("sdk_version", config.sdkVersion)
    }

    private fun buildDevice(info: DeviceInfo2): JsonObject = JsonObject().apply {
        addProperty("app_session_id", info.appSessionId)
        addIdentity(info.identity)
        addProperty("daily_device_token", info.dailyDeviceToken)
        addProperty("device_token_day", info.deviceTokenDay)
        addProperty("token_timezone", info.timeZone)
    }

    private fun buildSourceSnapshot(event: DiagnosticEvent): JsonObject = JsonObject().apply {
        addProperty("address_family", event.addressFamily.wireValue)
        // The snapshot takes timestampValue, whereas the top-level client_occurred_at takes
        // sourceOccurredAtValue.
        addProperty("client_occurred_at", event.timestampValue)
        addProperty("failure_stage", event.failureStageValue.wireValue)
        addProperty("method", event.httpMethodValue.wireValue)
        addProperty("network_epoch", event.networkEpochValue)
        addProperty("request_type", event.requestTypeValue.wireValue)
        addProperty("resolver_source", event.resolverSourceValue.wireValue)
        add("target", buildTarget(event.targetValue))
    }

    private fun buildResolverCondition(resolverSource: String): JsonObject = JsonObject().apply {
        addProperty("resolver_source", resolverSource)
    }

    private fun buildGroupKey(event: DiagnosticEvent): JsonObject = JsonObject().apply {
        addProperty("address_family", event.addressFamily.wireValue)
        addProperty("daily_device_token", event.deviceInfoValue.dailyDeviceToken)
        addProperty("failure_stage", event.failureStageValue.wireValue)
        addProperty("method", event.httpMethodValue.wireValue)
        addProperty("network_epoch", event.networkEpochValue)
        addProperty("request_type", event.requestTypeValue.wireValue)
        addProperty("resolver_source", event.resolverSourceValue.wireValue)
        add("target", buildTarget(event.targetValue))
        addProperty("window_started_at", event.timeBucketValue)
    }

    private fun buildTarget(target: ClassifiedTarget): JsonObject = JsonObject().apply {
        addProperty("host", target.host)
        addProperty("route_id", target.routeId)
    }

    // Serializes with object keys sorted so the output is stable.
    private fun JsonElement.canonicalize(): String = when {
        // Keys are ordered by String.compareTo and re-quoted through JsonPrimitive so they are
        // escaped. Entries are joined with joinToString's default ", " separator, so
        // {"b":1,"a":{"d":2,"c":3}} becomes {"a":{"c":3, "d":2}, "b":1}.
        isJsonObject -> asJsonObject.entrySet()
            .sortedWith(Comparator<Map.Entry<String, JsonElement>> { a, b -> a.key.compareTo(b.key) })
            .joinToString(prefix = "{", postfix = "}") { entry ->
                "${JsonPrimitive(entry.key)}:${entry.value.canonicalize()}"
            }
        // Arrays keep their element order, and only nested objects inside them are sorted;
        // primitives and nulls fall through to Gson's own toString.
        isJsonArray -> asJsonArray.joinToString(prefix = "[", postfix = "]") { it.canonicalize() }
        else -> toString()
    }
}
