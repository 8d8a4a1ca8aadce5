/*
 * The resolver source a NetworkSnapshot records: system DNS, cached DNS or unknown.
 */
package com.solvilix.lib.networkexperience

enum class ResolverSource(val wireValue: String) {
    SYSTEM_DNS("system_dns"),
    CACHED_DNS("cached_dns"),
    UNKNOWN("unknown")
}
