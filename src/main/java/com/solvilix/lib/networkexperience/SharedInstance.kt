/*
 * Declares an internal singleton object with no members or state.
 */
package com.solvilix.lib.networkexperience

internal object SharedInstance
