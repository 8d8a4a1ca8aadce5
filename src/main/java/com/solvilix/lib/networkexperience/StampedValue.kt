package com.solvilix.lib.networkexperience

/**
 * Pairs a nullable value with a timestamp.
 */
private class StampedValue(val value: String?, val timestamp: Long)
