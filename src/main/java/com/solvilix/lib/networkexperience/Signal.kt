/*
 * Sealed state type: Idle carries nothing, while Enabled and Disabled each carry a Boolean and are
 * built only through create.
 */
package com.solvilix.lib.networkexperience

internal sealed class Signal {
    object Idle : Signal()

    class Enabled private constructor(val value: Boolean) : Signal() {
        companion object {
            fun create(value: Boolean): Enabled = Enabled(value)
        }
    }

    class Disabled private constructor(val value: Boolean) : Signal() {
        companion object {
            fun create(value: Boolean): Disabled = Disabled(value)
        }
    }
}
