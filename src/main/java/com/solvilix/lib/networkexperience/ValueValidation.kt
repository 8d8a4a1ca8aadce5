/*
 * Decides string validity by HostnameValidator's hostname check alone.
 */
package com.solvilix.lib.networkexperience

internal fun isValid(value: String): Boolean = HostnameValidator.isValidHostname(value)
