/*
 * Turns a raw config document into a NetworkExperienceConfig and rejects anything outside a fixed
 * shape. The input is capped in size, must decode as strict UTF-8 with no byte order mark, and
 * must parse as strict JSON. Every object must carry exactly its expected keys, several fields
 * must equal fixed literals, and integers must fall in set ranges. Any failure surfaces as
 * IllegalArgumentException, and no partial config is returned. The diagnostic budget and allowlist
 * are parsed before the rules because the rule parser takes both as inputs.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.Locale

internal object RemoteConfigParser {
    /**
     * The root is compared with set equality, so key order is free but any missing or extra key
     * rejects the whole document.
     */
    private val rootKeys = setOf(
        "schema_version",
        "config_version",
        "published_at",
        "expires_at",
        "kill_switch",
        "resolution_policy",
        "fallbacks",
        "diagnostic_budget",
        "feedback_buffer",
        "reliable_queue",
        "upload",
        "allowlist",
        "rules",
    )

    /**
     * Each of these key sets is handed to requireKeys for its own section before any value in that
     * section is read.
     */
    private val diagnosticBudgetKeys = setOf(
        "device_per_day",
        "same_target_cooldown_seconds",
        "max_elapsed_ms",
        "max_transferred_bytes",
        "system_per_minute",
        "same_target_per_minute",
    )

    private val feedbackBufferKeys = setOf(
        "window_seconds",
        "max_events",
        "max_bytes",
        "snapshot_ttl_seconds",
    )

    private val reliableQueueKeys = setOf(
        "max_bytes",
        "event_ttl_seconds",
        "total_disk_max_bytes",
    )

    private val uploadKeys = setOf(
        "flush_event_count",
        "flush_bytes",
        "check_interval_seconds",
        "min_flush_events",
        "max_event_age_seconds",
        "network_policy",
        "batch_max_events",
        "max_compressed_bytes",
        "max_uncompressed_bytes",
        "max_event_bytes",
    )

    fun parse(
        bytes: ByteArray,
        bundledCatalog: HostRuleMatcher,
    ): NetworkExperienceConfig {
        // 1_048_576 bytes is 1 MiB, and the check runs before decoding so oversized input costs no
        // decoding work.
        require(bytes.size <= 1_048_576) { "config document is too large" }
        val text = try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced with
            // U+FFFD, so damaged input cannot turn into a different valid string.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (error: Exception) {
            // Decoding errors are rewrapped so that callers only ever see
            // IllegalArgumentException.
            throw IllegalArgumentException("config must be UTF-8", error)
        }
        // This scans the whole text, so a U+FEFF anywhere is rejected, not only a leading one.
        require(!text.contains('\uFEFF')) { "config must not contain a byte order mark" }
        // parseObject signals non-strict or non-object JSON by returning null, which becomes an
        // exception here.
        val root = StrictJsonParser.parseObject(text)
            ?: throw IllegalArgumentException("config must be strict JSON")
        require(root.keySet() == rootKeys) { "config root keys do not match Contract v1" }

        val schemaVersion = root.getString("schema_version")
        // Only the exact string "1.0.0" is accepted; "1.0.1" or "1.0" fail.
        require(schemaVersion == "1.0.0") { "unsupported config schema" }
        val configVersion = root.getString("config_version")
        // The version must pass isBoundedToken with a limit of 128.
        require(isBoundedToken(configVersion, 128)) { "invalid config version" }
        val publishedAt = parseRfc3339(root.getString("published_at"))
        val expiresAt = parseRfc3339(root.getString("expires_at"))
        // The comparison is strict, so a document whose two timestamps are equal is rejected.
        require(publishedAt < expiresAt) { "config lifetime is invalid" }

        // These two sections are validated first, so an invalid budget or allowlist is reported
        // before any rule problem.
        val diagnosticBudget = root.getObject("diagnostic_budget").parseDiagnosticBudget()
        val allowlist = root.getObject("allowlist").parseAllowlist(bundledCatalog)
        val rules = NetworkRuleParser.parseRules(root.getArray("rules"), allowlist, diagnosticBudget)

        // The remaining sections are parsed while the arguments are evaluated, in argument order,
        // so a bad rules array is reported before a bad kill_switch, and kill_switch before
        // fallbacks.
        return NetworkExperienceConfig.create(
            schemaVersion = schemaVersion,
            configVersion = configVersion,
            startedAt = publishedAt,
            expiresAt = expiresAt,
            killSwitch = root.getObject("kill_switch").parseKillSwitch(),
            resolutionPolicy = root.getObject("resolution_policy").parseResolutionPolicy(),
            fallbacks = root.getObject("fallbacks").parseFallbacks(),
            diagnosticBudget = diagnosticBudget,
            feedbackBuffer = root.getObject("feedback_buffer").parseFeedbackBuffer(),
            reliableQueue = root.getObject("reliable_queue").parseReliableQueue(),
            upload = root.getObject("upload").parseUpload(),
            allowlist = allowlist,
            rules = rules,
        )
    }

    /**
     * Accepts at most 1000 targets. Each must be an object with a valid host and an optional route
     * of up to 128 characters, must already be matched by the bundled catalog, and must not repeat
     * another target.
     */
    private fun JsonObject.parseAllowlist(bundledCatalog: HostRuleMatcher): NarrowingRule {
        requireKeys(setOf("mode", "targets"))
        require(getString("mode") == "narrow_only")
        val targets = getArray("targets")
        require(targets.size() <= 1000) { "too many remote targets" }
        val seenTargets = HashSet<String>()
        val parsedTargets = targets.map { element ->
            require(element.isJsonObject) { "allowlist target must be an object" }
            val target = element.asJsonObject
            // host is required and route_id is the optional key, read below with
            // getOptionalString.
            target.requireKeys(setOf("host"), setOf("route_id"))
            val host = target.getString("host")
            val routeId = target.getOptionalString("route_id")
            require(HostnameValidator.isValidHostname(host)) { "invalid remote host" }
            require(routeId == null || isBoundedToken(routeId, 128)) { "invalid remote route" }
            // A remote target may only narrow the bundled catalog, never extend it.
            require(bundledCatalog.matchesHost(host.lowercase(Locale.US), routeId)) {
                "remote target expands bundled catalog"
            }
            // The duplicate key is the lowercase host, a NUL separator and the route, so hosts
            // differing only in case with the same route collide. A missing route adds nothing
            // after the separator.
            require(seenTargets.add("${host.lowercase(Locale.US)}\u0000${routeId ?: ""}")) { "duplicate remote target" }
            // The stored target keeps the host as written; only the checks use the lowercased
            // form.
            NarrowTarget.create(host, routeId)
        }
        return NarrowingRule.create(parsedTargets)
    }

    private fun JsonObject.parseDiagnosticBudget(): BudgetConfig {
        requireKeys(diagnosticBudgetKeys)
        // Six values are read against inclusive ranges, for example device_per_day in 0..3 and
        // max_elapsed_ms in 100..3000, and passed in this fixed order.
        return BudgetConfig.create(
            listOf(
                getInt("device_per_day", 0..3),
                getInt("same_target_cooldown_seconds", 3600..86400),
                getInt("max_elapsed_ms", 100..3000),
                getInt("max_transferred_bytes", 0..65536),
                getInt("system_per_minute", 0..1200),
                getInt("same_target_per_minute", 0..300),
            ),
        )
    }

    /**
     * Every fallback field is pinned to one value, so the document can only confirm the defaults.
     * The returned object comes from createDefault and ignores the fields except for validating
     * them.
     */
    private fun JsonObject.parseFallbacks(): ExperienceConfig {
        requireKeys(
            setOf(
                "baseline_sample_rate",
                "dns_incomplete_threshold_ms",
                "slow_promotion_without_rule",
                "active_diagnostics_enabled",
                "invalid_config_policy",
            ),
        )
        require(getIntegerField("baseline_sample_rate", 3) == 1)
        // The range 2000..2000 admits only 2000.
        require(getInt("dns_incomplete_threshold_ms", 2000..2000) == 2000)
        require(getString("slow_promotion_without_rule") == "disabled")
        require(!getBoolean("active_diagnostics_enabled"))
        require(getString("invalid_config_policy") == "reject_and_use_fallbacks")
        return ExperienceConfig.createDefault()
    }

    private fun JsonObject.parseFeedbackBuffer(): UploadSettings {
        requireKeys(feedbackBufferKeys)
        return UploadSettings.create(
            listOf(
                getInt("window_seconds", 60..900),
                getInt("max_events", 1..300),
                getInt("max_bytes", 16384..1048576),
                getInt("snapshot_ttl_seconds", 60..1800),
            ),
        )
    }

    private fun JsonObject.parseKillSwitch(): KillSwitch {
        // The two booleans are required, while reason_code and effective_at may be absent and then
        // become null.
        requireKeys(
            setOf("collection_disabled", "active_diagnostics_disabled"),
            setOf("reason_code", "effective_at"),
        )
        val reasonCode = getOptionalString("reason_code")
        require(reasonCode == null || isBoundedToken(reasonCode, 64)) { "invalid kill-switch reason" }
        // effective_at goes through the same RFC 3339 parser as the root timestamps.
        val effectiveAt = getOptionalString("effective_at")?.let(::parseRfc3339)
        return KillSwitch.create(
            getBoolean("collection_disabled"),
            getBoolean("active_diagnostics_disabled"),
            reasonCode,
            effectiveAt,
        )
    }

    private fun JsonObject.parseReliableQueue(): SemanticVersion {
        requireKeys(reliableQueueKeys)
        // The three bounded integers are passed in key order to SemanticVersion.parse.
        return SemanticVersion.parse(
            listOf(
                getInt("max_bytes", 65536..2097152),
                getInt("event_ttl_seconds", 300..86400),
                getInt("total_disk_max_bytes", 131072..3145728),
            ),
        )
    }

    private fun JsonObject.parseResolutionPolicy(): ConfigSelectionPolicy {
        requireKeys(
            setOf(
                "kill_switch_precedence",
                "specificity_dimensions",
                "winner",
                "tie_policy",
            ),
        )
        require(getString("kill_switch_precedence") == "highest")
        // List equality is order-sensitive, so the same five dimensions in another order are
        // rejected.
        require(
            getStringList("specificity_dimensions") == listOf(
                "target",
                "diagnostic_type_or_route",
                "network_cohort",
                "platform",
                "version",
            ),
        )
        require(getString("winner") == "most_matching_dimensions")
        require(getString("tie_policy") == "reject_entire_config")
        // Every field is pinned, so the result is always the fixed v1 policy.
        return ConfigSelectionPolicy.v1()
    }

    private fun JsonObject.parseUpload(): ProbeConfig {
        requireKeys(uploadKeys)
        // RetryPolicy.parse returns null for an unknown name, and requireNotNull turns that into
        // IllegalArgumentException.
        val networkPolicy = requireNotNull(RetryPolicy.parse(getString("network_policy")))
        // network_policy is passed separately, and the nine integers go in list order.
        // Single-value ranges such as 100..100 pin batch_max_events and the three byte limits.
        return ProbeConfig.FACTORY.create(
            listOf(
                getInt("flush_event_count", 1..50),
                getInt("flush_bytes", 4096..131072),
                getInt("check_interval_seconds", 15..300),
                getInt("min_flush_events", 1..10),
                getInt("max_event_age_seconds", 30..300),
                getInt("batch_max_events", 100..100),
                getInt("max_compressed_bytes", 262144..262144),
                getInt("max_uncompressed_bytes", 1048576..1048576),
                getInt("max_event_bytes", 16384..16384),
            ),
            networkPolicy,
        )
    }
}
