/*
 * Cache outcome of a request: unknown, hit, miss or revalidated, as wire strings.
 */
package com.solvilix.lib.networkexperience

enum class CacheState(val wireValue: String) {
    UNKNOWN("unknown"),
    HIT("hit"),
    MISS("miss"),
    REVALIDATED("revalidated")
}
