package com.solvilix.lib.networkexperience

/**
 * Receives the one outcome of a diagnostic resolution.
 */
fun interface ConfigListener {
    fun onResult(metrics: ResolutionMetrics)
}
