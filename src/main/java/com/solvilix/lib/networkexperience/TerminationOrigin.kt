/*
 * Two origins, natural or unknown, each with its lowercase string.
 */
package com.solvilix.lib.networkexperience

enum class TerminationOrigin(val wireValue: String) {
    NATURAL("natural"),
    UNKNOWN("unknown")
}
