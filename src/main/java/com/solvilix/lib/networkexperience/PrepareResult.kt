/*
 * Carries a preparation decision and the optional context ID it concerns.
 */
package com.solvilix.lib.networkexperience

internal class PrepareResult(
    val outcome: Decision,
    val contextId: String? = null,
)
