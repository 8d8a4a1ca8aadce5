package com.solvilix.lib.networkexperience

/**
 * Transport and capability flags observed for one network.
 */
internal data class AndroidNetworkCapabilitiesObservation(
    val transport: AndroidNetworkTransport,
    val cellularRadioType: Int?,
    val isValidated: Boolean?,
    val isExpensive: Boolean?,
    val isConstrained: Boolean?
)
