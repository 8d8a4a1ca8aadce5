/*
 * Closed set of update signals: five singletons plus three carriers of an Int or Boolean built
 * only through of. The carried values are private and these classes do not override equals, so two
 * instances with the same value are not equal.
 */
package com.solvilix.lib.networkexperience

sealed class ConfigUpdate {
    object Idle : ConfigUpdate()
    class Count private constructor(private val value: Int) : ConfigUpdate() { companion object { fun of(value: Int): Count = Count(value) } }
    object Stopped : ConfigUpdate()
    object Started : ConfigUpdate()
    class Enabled private constructor(private val value: Boolean) : ConfigUpdate() { companion object { fun of(value: Boolean): Enabled = Enabled(value) } }
    object Reset : ConfigUpdate()
    class Toggled private constructor(private val value: Boolean) : ConfigUpdate() { companion object { fun of(value: Boolean): Toggled = Toggled(value) } }
    object Expired : ConfigUpdate()
}
