package com.solvilix.lib.networkexperience

/**
 * A sealed marker with no members, so implementations must sit in this package and module.
 */
sealed interface DecisionMarker
