/*
 * Account identifier and secret pair with a format check and a toString that hides both values.
 */
package com.solvilix.lib.networkexperience.bizcore

class Credentials(
    val accountID: String,
    val secretKey: String,
) {
    val isValid: Boolean
        get() {
            val secretSize = secretKey.toByteArray(Charsets.UTF_8).size
            // Requires a 1 to 32 ASCII-digit ID and a 1 to 256 byte secret without surrounding
            // whitespace, NUL, CR or LF.
            return Regex("[0-9]{1,32}")
                .matches(accountID) &&
                secretSize in 1..256 &&
                secretKey.trim() == secretKey &&
                secretKey.none { it.code == 0 || it == '\r' || it == '\n' }
        }

    override fun toString(): String = "EMASHTTPDNSCredentials(<redacted>)"
}
