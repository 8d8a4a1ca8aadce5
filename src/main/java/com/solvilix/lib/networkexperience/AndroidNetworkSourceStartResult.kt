/*
 * The three results a start of the Android network source can report.
 */
package com.solvilix.lib.networkexperience

enum class AndroidNetworkSourceStartResult {
    DEFAULT_CALLBACK, LEGACY_CONSERVATIVE, FAILED
}
