package com.solvilix.lib.networkexperience

internal object FieldValidators {
    private val identifierPattern = Regex("^[A-Za-z0-9._-]{1,64}$")
    /**
     * Adds ':' to the identifier set; both patterns allow 1 to 64 characters.
     */
    private val scopedIdentifierPattern = Regex("^[A-Za-z0-9._:-]{1,64}$")
    fun isIdentifier(value: String): Boolean = value.matches(identifierPattern)
    fun isScopedIdentifier(value: String): Boolean = value.matches(scopedIdentifierPattern)
    fun isShortLabel(value: String): Boolean {
        // Counts code points, so a surrogate-pair character uses one of the 32.
        val length = value.codePointCount(0, value.length)
        return length in 1..32
    }
}
