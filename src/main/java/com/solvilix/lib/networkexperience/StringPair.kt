/*
 * Immutable pair of optional strings, either of which may be null, created through FACTORY.
 */
package com.solvilix.lib.networkexperience

public class StringPair private constructor(public val first: String?, public val second: String?) {
    public companion object { public val FACTORY: Factory = Factory() }
    public class Factory { public fun create(first: String?, second: String?): StringPair = StringPair(first, second) }
}
