package com.solvilix.lib.networkexperience

/**
 * Boolean format checks on short ASCII identifiers, versions, exception names and labels; every
 * check anchors the whole string.
 */
internal object FieldValidators {
    private val identifierPattern = Regex("^[A-Za-z0-9._-]{1,64}$")
    /**
     * Same as identifierPattern but also allows a colon.
     */
    private val scopedIdentifierPattern = Regex("^[A-Za-z0-9._:-]{1,64}$")
    fun isIdentifier(value: String): Boolean = value.matches(identifierPattern)
    fun isScopedIdentifier(value: String): Boolean = value.matches(scopedIdentifierPattern)
    /**
     * First character must be a letter or digit, then up to 63 more, so lengths run 1 to 64.
     */
    private val versionPattern = Regex("^[0-9A-Za-z][0-9A-Za-z.+_-]{0,63}$")
    /**
     * Cannot start with a digit and has no dots, so a qualified name such as java.io.IOException
     * fails.
     */
    private val exceptionNamePattern = Regex("^[A-Za-z_$][A-Za-z0-9_$]{0,127}$")
    fun isValidAppId(value: String): Boolean = isIdentifier(value)
    fun isValidVersion(value: String): Boolean = value.matches(versionPattern)
    fun isSafeExceptionName(value: String): Boolean = value.matches(exceptionNamePattern)
    fun isValidPlatformErrorCode(value: String): Boolean = isScopedIdentifier(value)
    fun isShortLabel(value: String): Boolean {
        // Counts code points, so an emoji made of a surrogate pair counts as 1 toward the 1..32
        // limit.
        val length = value.codePointCount(0, value.length)
        return length in 1..32
    }
}
