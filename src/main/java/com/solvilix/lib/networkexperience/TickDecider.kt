/*
 * Encodes bytes as URL-safe Base64 without padding: full three-byte groups first, then a tail of
 * one or two bytes.
 */
package com.solvilix.lib.networkexperience

/** Base64 encoding with the URL-safe alphabet and without padding. */
object Base64UrlNoPadding {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"
    fun encode(input: ByteArray): String {
        // This capacity equals the unpadded length; for example, 5 bytes give 7 characters.
        val builder = StringBuilder((input.size * 4 + 2) / 3)
        var index = 0
        while (index + 2 < input.size) {
            // Masking with 0xff turns each signed byte into 0 to 255, and the 24 packed bits split
            // into four 6-bit indexes.
            val value = ((input[index].toInt() and 0xff) shl 16) or
                ((input[index + 1].toInt() and 0xff) shl 8) or (input[index + 2].toInt() and 0xff)
            builder.append(ALPHABET[(value ushr 18) and 0x3f]); builder.append(ALPHABET[(value ushr 12) and 0x3f])
            builder.append(ALPHABET[(value ushr 6) and 0x3f]); builder.append(ALPHABET[value and 0x3f]); index += 3
        }
        // One leftover byte gives two characters and two give three; the single byte 0xFF encodes
        // as "_w".
        when (input.size - index) {
            1 -> {
                val value = (input[index].toInt() and 0xff) shl 16
                builder.append(ALPHABET[(value ushr 18) and 0x3f]); builder.append(ALPHABET[(value ushr 12) and 0x3f])
            }
            2 -> {
                val value = ((input[index].toInt() and 0xff) shl 16) or ((input[index + 1].toInt() and 0xff) shl 8)
                builder.append(ALPHABET[(value ushr 18) and 0x3f]); builder.append(ALPHABET[(value ushr 12) and 0x3f])
                builder.append(ALPHABET[(value ushr 6) and 0x3f])
            }
        }
        return builder.toString()
    }
}
