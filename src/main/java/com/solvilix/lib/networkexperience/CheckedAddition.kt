package com.solvilix.lib.networkexperience

/** Sums that must not wrap: an overflow throws ArithmeticException. */
object CheckedAddition {
    fun addExact(left: Long, right: Long): Long = Math.addExact(left, right)
}
