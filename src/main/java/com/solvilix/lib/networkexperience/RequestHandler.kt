/*
 * Single-method handler that answers a diagnostic query through a listener and returns a
 * Cancelable for that request.
 */
package com.solvilix.lib.networkexperience

fun interface RequestHandler {
    fun handle(request: DiagnosticQuery, callback: ConfigListener): Cancelable
}
