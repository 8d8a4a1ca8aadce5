/*
 * Wraps an Int; instances come only from create.
 */
package com.solvilix.lib.networkexperience

class IntValue private constructor(
    val value: Int,
) {
    companion object {
        fun create(value: Int): IntValue = IntValue(value)
    }
}
