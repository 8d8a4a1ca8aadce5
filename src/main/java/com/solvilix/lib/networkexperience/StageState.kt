/*
 * Five states a stage can have: performed, unavailable, skipped, reused or not supported.
 */
package com.solvilix.lib.networkexperience

enum class StageState(val wireValue: String) {
    PERFORMED("performed"),
    UNAVAILABLE("unavailable"),
    SKIPPED("skipped"),
    REUSED("reused"),
    NOT_SUPPORTED("not_supported")
}
