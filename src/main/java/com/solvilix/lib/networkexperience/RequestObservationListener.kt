/*
 * Single-method callback for ExperienceContext events; being a fun interface, it accepts a lambda.
 */
package com.solvilix.lib.networkexperience

fun interface RequestObservationListener {
    fun onEvent(event: ExperienceContext)
}
