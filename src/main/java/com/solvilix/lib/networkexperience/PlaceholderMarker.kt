/*
 * Empty class with no members or behaviour.
 */
package com.solvilix.lib.networkexperience

@Suppress("unused")
class PlaceholderMarker
