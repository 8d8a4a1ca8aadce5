/*
 * Decides whether a string is a hostname made of dot-separated alphanumeric labels with inner
 * hyphens. It also rejects any string that parses as an IPv4 literal, including the short, octal
 * and hex forms.
 */
package com.solvilix.lib.networkexperience

object HostnameValidator {
    fun isValidHostname(value: String): Boolean {
        // The IPv4 check is needed because numeric strings such as 10.1 or 0x7f.1 would otherwise
        // pass the label rules.
        if (value.isEmpty() || value.length > 253 || ':' in value || isIpv4Literal(value)) return false
        // A trailing or doubled dot yields an empty label, which fails the 1..63 length range.
        return value.split('.').all { label ->
            label.length in 1..<64 &&
                label.first().isHostnameChar() &&
                label.last().isHostnameChar() &&
                label.all { it.isHostnameChar() || it == '-' }
        }
    }

    private fun Char.isHostnameChar(): Boolean = this in 'A'..'Z' || this in 'a'..'z' || this in '0'..'9'

    private fun isIpv4Literal(value: String): Boolean {
        val parts = value.split('.')
        if (parts.isEmpty() || parts.size > 4 || parts.any { it.isEmpty() }) return false
        // The return is non-local, so one unparsable part makes the whole string not an IPv4
        // literal.
        val numbers = parts.map { parseNumber(it) ?: return false }
        // The last number fills the remaining bytes. For example, 10.1 has two parts, so it means
        // byte 10 followed by a 24-bit value of 1.
        return when (numbers.size) {
            1 -> numbers.single() <= 0xFFFF_FFFFL
            2 -> numbers[0] <= 0xFFL && numbers[1] <= 0x00FF_FFFFL
            3 -> numbers[0] <= 0xFFL && numbers[1] <= 0xFFL && numbers[2] <= 0xFFFFL
            4 -> numbers.all { it <= 0xFFL }
            else -> false
        }
    }

    private fun parseNumber(value: String): Long? {
        val (digits, radix) = when {
            value.startsWith("0x", ignoreCase = true) -> value.drop(2) to 16
            // A leading zero selects octal, so "010" parses as 8.
            value.length > 1 && value.startsWith('0') -> value.drop(1) to 8
            else -> value to 10
        }
        // A bare "0x" prefix has no digits and yields null.
        if (digits.isEmpty()) return value.takeIf { it == "0" }?.let { 0L }
        return digits.toLongOrNull(radix)
    }
}
