/*
 * Decision is the closed set of outcomes: four stateless singletons plus Throttle. Throttle holds
 * three integers and is built only through create.
 */
package com.solvilix.lib.networkexperience

sealed class Decision {
    object Idle : Decision()

    class Throttle private constructor(
        private val bucket: Int,
        private val window: Int,
        private val count: Int,
    ) : Decision() {
        companion object {
            fun create(bucket: Int, window: Int, count: Int) = Throttle(bucket, window, count)
        }
    }

    object Deny : Decision()

    object Defer : Decision()

    object Drop : Decision()
}
