package com.solvilix.lib.networkexperience

import kotlin.text.Regex

class RequestDescriptor private constructor(
    val name: String,
    val path: String,
    val requestType: RequestType
) {
    fun target(): ClassifiedTarget = throw NullPointerException()

    fun matches(encodedPath: String): Boolean = throw NullPointerException()

    /** Two routes conflict when they share a name or a path template. */
    fun conflictsWith(other: RequestDescriptor): Boolean = name == other.name || path == other.path

    private companion object {
        // One to 128 letters, digits, dots, underscores, colons or hyphens.
        private val PATH_PATTERN = Regex("^[A-Za-z0-9._:-]{1,128}$")
    }
}
