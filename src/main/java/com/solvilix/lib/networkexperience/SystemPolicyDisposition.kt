/*
 * One disposition, UNKNOWN, with the string unknown.
 */
package com.solvilix.lib.networkexperience

enum class SystemPolicyDisposition(val wireValue: String) {
    UNKNOWN("unknown")
}
