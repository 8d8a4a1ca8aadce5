/*
 * Declares an internal class that has no members, constructors or state.
 */
package com.solvilix.lib.networkexperience

internal class EmptyHolder
