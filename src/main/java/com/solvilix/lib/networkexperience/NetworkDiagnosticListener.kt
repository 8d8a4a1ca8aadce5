/*
 * Callback contract whose single method receives a ConfigUpdate.
 */
package com.solvilix.lib.networkexperience

interface NetworkDiagnosticListener {
    fun onEvent(update: ConfigUpdate)
}
