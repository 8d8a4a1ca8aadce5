/*
 * Wraps a rate in a type that only this module can construct.
 */
package com.solvilix.lib.networkexperience

class ElapsedSeconds private constructor(val rate: Double) {
    internal companion object {
        fun create(rate: Double): ElapsedSeconds = ElapsedSeconds(rate)
    }
}
