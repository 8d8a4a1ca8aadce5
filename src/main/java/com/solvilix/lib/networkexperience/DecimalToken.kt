/*
 * Splits a numeric text token into sign, digit string, count of fractional digits and exponent,
 * without converting it to a number.
 */
package com.solvilix.lib.networkexperience

data class DecimalToken(
    val negative: Boolean,
    val digits: String,
    val fractionalCount: Int,
    val exponent: Int?,
) {
    companion object {
        /**
         * Example: "-12.50e3" gives negative true, digits "1250", fractionalCount 2 and exponent
         * 3; no digit checks are made.
         */
        fun parse(token: String): DecimalToken? {
            val negative = token.startsWith('-')
            val unsigned = if (negative) token.drop(1) else token
            val exponentIndex = unsigned.indexOfFirst { it == 'e' || it == 'E' }
            val significand = if (exponentIndex < 0) unsigned else unsigned.substring(0, exponentIndex)
            // Without an e the exponent is 0, not null; "1e" gives null because the empty suffix
            // fails toIntOrNull.
            val exponent = if (exponentIndex < 0) 0 else unsigned.substring(exponentIndex + 1).toIntOrNull()
            val decimalIndex = significand.indexOf('.')
            val fractionalCount = if (decimalIndex >= 0) significand.length - decimalIndex - 1 else 0
            return DecimalToken(negative, significand.replace(".", ""), fractionalCount, exponent)
        }
    }
}
