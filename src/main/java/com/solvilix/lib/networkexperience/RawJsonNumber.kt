package com.solvilix.lib.networkexperience

import java.math.BigDecimal

internal class RawJsonNumber(private val token: String) : Number() {
    private fun decimalValue(): BigDecimal =
        runCatching { BigDecimal(token) }.getOrElse { exception ->
            // A zero mantissa with an out-of-range exponent still represents zero.
            val mantissa = token.substringBefore('e', token.substringBefore('E'))
            // For example, 0E99999999999, whose exponent BigDecimal rejects, falls back to ZERO. A
            // mantissa with any character in the checked range rethrows the parse error.
            if (mantissa.any { it.code in 49..57 }) {
                throw exception
            }
            BigDecimal.ZERO
        }

    override fun toByte(): Byte = decimalValue().toByte()
    override fun toDouble(): Double = token.toDouble()
    override fun toFloat(): Float = token.toFloat()
    override fun toInt(): Int = decimalValue().toInt()
    override fun toLong(): Long = decimalValue().toLong()
    override fun toShort(): Short = decimalValue().toShort()
    override fun toString(): String = token
}
