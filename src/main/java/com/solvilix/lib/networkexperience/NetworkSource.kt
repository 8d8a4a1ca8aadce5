package com.solvilix.lib.networkexperience

/** Source of network path updates, delivered to the callback passed to [start]. */
internal interface NetworkSource {
  fun start(onEvent: (NetworkPathFacts) -> Unit): AndroidNetworkSourceStartResult
  fun stop()
}
