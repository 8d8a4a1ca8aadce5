/*
 * Offers three independent string checks: correct pairing of UTF-16 surrogates; a token of 1 to
 * 128 letters, digits or . _ : -; and the 8-4-4-4-12 hex UUID layout in either case.
 */
package com.solvilix.lib.networkexperience

import kotlin.text.Regex

internal object RequestIdValidator {
    private val uuidRegex = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    private val tokenRegex = Regex(
        "^[A-Za-z0-9._:-]{1,128}$"
    )

    // Rejects any unpaired UTF-16 surrogate.
    fun isWellFormed(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val codeUnit = value[index]
            if (Character.isHighSurrogate(codeUnit)) {
                if (index + 1 >= value.length || !Character.isLowSurrogate(value[index + 1])) {
                    return false
                }

                index += 2
            } else if (Character.isLowSurrogate(codeUnit)) {
                return false
            } else {
                index += 1
            }
        }
        return true
    }

    fun isValidToken(value: String): Boolean {
        return tokenRegex.matches(value)
    }

    /**
     * Any version or variant digit is accepted; only the layout and hex characters are checked.
     */
    fun isUuid(value: String): Boolean {
        return uuidRegex.matches(value)
    }
}
