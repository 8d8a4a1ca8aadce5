/*
 * Single-method callback for an IngestResult, usable as a lambda.
 */
package com.solvilix.lib.networkexperience

fun interface BatchCallbackListener {
    fun onResult(result: IngestResult)
}
