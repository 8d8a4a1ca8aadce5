package com.solvilix.lib.networkexperience

/** Receives the one result of a config fetch. */
fun interface FetchListener {
    fun onResult(result: NetworkConfigFetchResult)
}
