package com.solvilix.lib.networkexperience

/**
 * Because this is a fun interface, a Kotlin lambda can be passed as a listener.
 */
fun interface EventListener2 {
    fun onEvent(event: ExperienceContext)
}
