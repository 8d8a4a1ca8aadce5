/*
 * Pairs a nullable string value with a Long timestamp.
 */
package com.solvilix.lib.networkexperience

class StampedValue(val value: String?, val timestamp: Long)
