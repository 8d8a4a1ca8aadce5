/*
 * A functional interface, so a lambda can take each AttemptRecord passed to onEvent.
 */
package com.solvilix.lib.networkexperience

fun interface ExperienceListener {
    fun onEvent(record: AttemptRecord)
}
