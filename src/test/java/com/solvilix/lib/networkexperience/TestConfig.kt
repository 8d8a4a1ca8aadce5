/*
 * testConfig returns a remote config JSON that the tests take as passing the contract. It puts the
 * version in config_version, the host as the sole allowlist target, and rules inside the rules
 * array. The kill switch is off, uploads flush after two events, and the diagnostic budget matches
 * the list DiagnosticBudgetTest uses. With extraKey set, a top-level surprise key is appended
 * after rules, which RemoteConfigTest expects to get the whole config rejected.
 */
package com.solvilix.lib.networkexperience

/**
 * The default rules: one enabled baseline_sampling rule with an empty scope and a sample rate of
 * 0.01.
 */
const val SAMPLE_ALL = """{"rule_id":"sample-all","rule_type":"baseline_sampling","enabled":true,"scope":{},"settings":{"sample_rate":0.01}}"""

/** A remote config that passes the contract, for the given catalogued host. */
fun testConfig(version: String, host: String, extraKey: Boolean = false, rules: String = SAMPLE_ALL): String = """
    {"schema_version":"1.0.0","config_version":"$version",
     "published_at":"2025-01-01T00:00:00Z","expires_at":"2099-01-01T00:00:00Z",
     "kill_switch":{"collection_disabled":false,"active_diagnostics_disabled":false},
     "resolution_policy":{"kill_switch_precedence":"highest",
       "specificity_dimensions":["target","diagnostic_type_or_route","network_cohort","platform","version"],
       "winner":"most_matching_dimensions","tie_policy":"reject_entire_config"},
     "fallbacks":{"baseline_sample_rate":0.001,"dns_incomplete_threshold_ms":2000,
       "slow_promotion_without_rule":"disabled","active_diagnostics_enabled":false,
       "invalid_config_policy":"reject_and_use_fallbacks"},
     "diagnostic_budget":{"device_per_day":3,"same_target_cooldown_seconds":3600,"max_elapsed_ms":3000,
       "max_transferred_bytes":65536,"system_per_minute":60,"same_target_per_minute":10},
     "feedback_buffer":{"window_seconds":300,"max_events":100,"max_bytes":65536,"snapshot_ttl_seconds":600},
     "reliable_queue":{"max_bytes":1048576,"event_ttl_seconds":86400,"total_disk_max_bytes":3145728},
     "upload":{"flush_event_count":2,"flush_bytes":4096,"check_interval_seconds":15,"min_flush_events":1,
       "max_event_age_seconds":30,"network_policy":"any","batch_max_events":100,"max_compressed_bytes":262144,
       "max_uncompressed_bytes":1048576,"max_event_bytes":16384},
     "allowlist":{"mode":"narrow_only","targets":[{"host":"$host"}]},
     "rules":[$rules]${if (extraKey) ",\"surprise\":1" else ""}}
""".trimIndent()
