/*
 * Holds a fixed range, limit and version; currentStart and currentEnd begin at start and end and
 * can move.
 */
package com.solvilix.lib.networkexperience

internal class CursorWindow(val start: Long, val end: Long, val limit: Long, val version: String) {
    var currentStart: Long = start
    var currentEnd: Long = end
}
