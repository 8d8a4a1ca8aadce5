package com.solvilix.lib.networkexperience

/** Source of network path updates, delivered to the callback passed to [start]. */
internal interface NetworkSource {
  /**
   * The callback takes null, so handlers must cope with absent path facts.
   */
  fun start(onEvent: (NetworkPathFacts?) -> Unit): AndroidNetworkSourceStartResult
  fun stop()
}
