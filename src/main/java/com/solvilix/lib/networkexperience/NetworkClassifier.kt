/*
 * Turns Android capability and link observations into NetworkPathFacts, or null when they are
 * incomplete or contradictory. classify rejects an unknown validation state and routes transport
 * NONE to classifyWithoutTransport. Otherwise it derives the network type, cellular generation and
 * proxy state.
 */
package com.solvilix.lib.networkexperience

internal object NetworkClassifier {
  // Maps a cellular radio type code to its generation.
  fun generationOf(radioType: Int): CellularGeneration = when (radioType) {
    // Codes not listed below fall to UNKNOWN.
    1, 2, 4, 7, 11, 16,
    -> CellularGeneration.G2

    3, 5, 6, 8, 9, 10, 12, 14, 15, 17,
    -> CellularGeneration.G3

    13, 19,
    -> CellularGeneration.G4

    20 -> CellularGeneration.G5
    else -> CellularGeneration.UNKNOWN
  }

  fun classify(
    capabilities: AndroidNetworkCapabilitiesObservation,
    links: LinkPropertiesObservation,
  ): NetworkPathFacts? {
    // An unknown validation state makes the whole observation unusable.
    if (capabilities.isValidated == null) return null
    if (capabilities.transport == AndroidNetworkTransport.NONE) {
      return classifyWithoutTransport(capabilities, links)
    }
    val cellular = capabilities.transport == AndroidNetworkTransport.CELLULAR
    // A radio type reported for a non-cellular transport is treated as inconsistent.
    if (!cellular && capabilities.cellularRadioType != null) return null
    val type = when (capabilities.transport) {
      AndroidNetworkTransport.WIFI -> NetworkType.WIFI
      AndroidNetworkTransport.CELLULAR -> NetworkType.CELLULAR
      AndroidNetworkTransport.ETHERNET -> NetworkType.ETHERNET
      AndroidNetworkTransport.VPN, AndroidNetworkTransport.OTHER -> NetworkType.OTHER
      AndroidNetworkTransport.NONE -> error("NONE is handled above")
    }
    // Cellular without a radio type gives UNKNOWN; other transports give NOT_APPLICABLE.
    val generation = if (cellular) {
      capabilities.cellularRadioType?.let { generationOf(it) } ?: CellularGeneration.UNKNOWN
    } else {
      CellularGeneration.NOT_APPLICABLE
    }
    // VPN transport wins over the proxy flag; a null httpProxy gives UNKNOWN.
    val proxy = when {
      capabilities.transport == AndroidNetworkTransport.VPN -> NetworkProxyState.VPN
      links.httpProxy == true -> NetworkProxyState.PROXY
      links.httpProxy == false -> NetworkProxyState.NONE
      else -> NetworkProxyState.UNKNOWN
    }
    return NetworkPathFacts(
      networkType = type,
      cellularGeneration = generation,
      hasIPv4 = links.ipv4,
      hasIPv6 = links.ipv6,
      proxyState = proxy,
      isExpensive = capabilities.isExpensive,
      isConstrained = capabilities.isConstrained,
    )
  }

  private fun classifyWithoutTransport(
    capabilities: AndroidNetworkCapabilitiesObservation,
    links: LinkPropertiesObservation,
  ): NetworkPathFacts? =
    when {
      // Any reported validation, radio type, cost flag, address or proxy gives null; isValidated
      // false is still accepted.
      capabilities.isValidated == true ||
        capabilities.cellularRadioType != null ||
        capabilities.isExpensive != null ||
        capabilities.isConstrained != null ||
        links.ipv4 ||
        links.ipv6 ||
        links.httpProxy == true -> null
      else -> NetworkStates.defaultState
    }
  /**
   * Offline always fails; otherwise 29 failures passes, while 30 passes only when inactive.
   */
  fun isEligible(validationFailures: Int, offline: Boolean, active: Boolean): Boolean =
    !offline && (validationFailures < 30 || !active)
}
