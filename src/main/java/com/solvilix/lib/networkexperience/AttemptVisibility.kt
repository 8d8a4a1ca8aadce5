/*
 * How much of a request's attempts was seen, with lowercase wire strings.
 */
package com.solvilix.lib.networkexperience

enum class AttemptVisibility(val wireValue: String) {
    COMPLETE("complete"),
    PARTIAL("partial"),
    UNAVAILABLE("unavailable")
}
