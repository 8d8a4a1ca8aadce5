/*
 * Serializes a NetworkRequestEvent into UTF-8 JSON bytes. buildEvent writes the top-level fields
 * and hands nested objects to the build helpers, each returning a fresh Gson object. Gson keeps
 * insertion order, so keys come out in the order they are added. Nullable fields guarded by let
 * are left out when null.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.charset.StandardCharsets

internal object NetworkRequestEventJsonEncoder {
  /**
   * Exposes serialize as a static method to Java callers.
   */
  @JvmStatic
  fun serialize(event: NetworkRequestEvent): ByteArray =
    buildEvent(event).toString().toByteArray(StandardCharsets.UTF_8)

  /**
   * Each typed field goes out through its wireValue, so the JSON strings come from that property
   * rather than from the constant name.
   */
  private fun buildEvent(event: NetworkRequestEvent): JsonObject = JsonObject().apply {
    addProperty("schema_version", event.schemaVersion)
    addProperty("event_type", event.eventName)
    addProperty("event_id", event.eventId)
    addProperty("client_occurred_at", event.clientOccurredAt)
    add("app", buildApp(event.app))
    add("device", buildDevice(event.deviceInfo))
    addProperty("config_version", event.configVersion)
    addProperty("request_id", event.requestId)
    addProperty("logical_request_id", event.logicalRequestId)
    addProperty("method", event.method.wireValue)
    add("target", buildTarget(event.target))
    addProperty("request_type", event.requestType.wireValue)
    addProperty("protocol", event.protocol.wireValue)
    add("network", buildNetwork(event.networkInfo))
    add("result", buildResult(event.terminalResult))
    add("timings", buildTimings(event))
    addProperty("attempt_count", event.attemptCount)
    addProperty("redirect_count", event.redirectCount)
    addProperty("connection_reuse_state", event.reuseState.wireValue)
    addProperty("dns_answer_has_a", event.dnsAnswerHasA)
    addProperty("dns_answer_has_aaaa", event.dnsAnswerHasAaaa)
    addProperty("dns_answer_family", event.dnsAnswerFamily.wireValue)
    add("connect_attempt_families", buildConnectFamilies(event.addressFamilies))
    // Both fallback families are optional and written independently, so either key can appear
    // without the other.
    event.fallbackFromFamily?.let { addProperty("fallback_from_family", it.wireValue) }
    event.fallbackToFamily?.let { addProperty("fallback_to_family", it.wireValue) }
    addProperty("fallback_result", event.fallbackResult.wireValue)
    addProperty("attempt_visibility", event.attemptVisibility.wireValue)
    addProperty("cache_state", event.cacheState.wireValue)
    addProperty("request_bytes", event.requestBytes)
    addProperty("response_bytes", event.responseBytes)
    add("sampling", buildSampling(event.sampleDecision))
  }

  /**
   * App info is read from a ConfigRequest and nested under the app key.
   */
  private fun buildApp(info: ConfigRequest): JsonObject = JsonObject().apply {
    addProperty("app_id", info.appId)
    addProperty("platform", info.platform)
    addProperty("app_version", info.appVersion)
    addProperty("build_number", info.buildNumber)
    addProperty("sdk_version", info.sdkVersion)
  }

  private fun buildDevice(info: DeviceInfo2): JsonObject = JsonObject().apply {
    addProperty("daily_device_token", info.dailyDeviceToken)
    addProperty("device_token_day", info.deviceTokenDay)
    addProperty("token_timezone", info.timeZone)
    addProperty("app_session_id", info.appSessionId)
    addIdentity(info.identity)
  }

  private fun buildTarget(target: ClassifiedTarget): JsonObject = JsonObject().apply {
    addProperty("host", target.host)
    addProperty("route_id", target.routeId)
    // The path key appears only when target.extra is non-null; host and route_id are always
    // written.
    target.extra?.let { addProperty("path", it) }
  }

  private fun buildNetwork(network: NetworkSnapshot): JsonObject = JsonObject().apply {
    addProperty("network_type", network.networkType.wireValue)
    addProperty("network_epoch", network.networkEpoch)
    addProperty("cellular_generation", network.cellularGeneration.wireValue)
    addProperty("address_family", network.addressFamily.wireValue)
    addProperty("resolver_source", network.resolverSource.wireValue)
    addProperty("network_cohort", network.cohort.wireValue)
    addProperty("proxy_state", network.proxyState.wireValue)
    addProperty("app_state", network.appState.wireValue)
    addProperty("has_ipv4", network.hasIpv4)
    addProperty("has_ipv6", network.hasIpv6)
    // Unknown expensive or constrained flags leave their keys out, keeping unknown apart from
    // false.
    network.isExpensive?.let { addProperty("is_expensive", it) }
    network.isConstrained?.let { addProperty("is_constrained", it) }
  }

  private fun buildResult(result: TerminalResult): JsonObject = JsonObject().apply {
    addProperty("terminal_state", result.terminalState.wireValue)
    addProperty("termination_origin", result.terminationOrigin.wireValue)
    // Policy disposition, error category, platform code and status code are each optional;
    // terminal_state, termination_origin and failure_stage are always present.
    result.systemPolicyDisposition?.let { addProperty("system_policy_disposition", it.wireValue) }
    addProperty("failure_stage", result.failureStage.wireValue)
    result.errorCategory?.let { addProperty("error_category", it.wireValue) }
    result.platformErrorCode?.let { addProperty("platform_error_code", it) }
    result.httpStatusCode?.let { addProperty("http_status_code", it) }
  }

  private fun buildTimings(event: NetworkRequestEvent): JsonObject = JsonObject().apply {
    addProperty("total_ms", event.totalDurationMs)
    // Writes one entry per RequestStage in declaration order, keyed by the stage's wireValue, so
    // adding a stage adds a timings key.
    for (stage in RequestStage.entries) {
      add(stage.wireValue, buildPhase(event.getStageTiming(stage)))
    }
  }

  /**
   * Keeps the list's order and duplicates; an empty list gives an empty array.
   */
  private fun buildConnectFamilies(families: List<AddressFamily>): JsonArray = JsonArray().apply {
    for (family in families) add(family.wireValue)
  }

  /**
   * Sampling writes the reason and effective rate as given.
   */
  private fun buildSampling(decision: SampleDecision): JsonObject = JsonObject().apply {
    addProperty("reason", decision.reason.wireValue)
    addProperty("effective_rate", decision.effectiveRate)
  }

  private fun buildPhase(record: StageRecord): JsonObject = JsonObject().apply {
    addProperty("state", record.state.wireValue)
    // A record with a null duration writes only its state, with no duration_ms key.
    record.durationMs?.let { addProperty("duration_ms", it) }
  }
}
