/*
 * Whether a request's connection was new or reused, plus not-applicable and unknown.
 */
package com.solvilix.lib.networkexperience

enum class ConnectionReuseState(val wireValue: String) {
    NEW("new"),
    REUSED("reused"),
    NOT_APPLICABLE("not_applicable"),
    UNKNOWN("unknown")
}
