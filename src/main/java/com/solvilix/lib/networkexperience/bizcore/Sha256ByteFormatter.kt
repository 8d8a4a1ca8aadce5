/*
 * Formats one byte as two lowercase hex digits; -1 gives ff.
 */
package com.solvilix.lib.networkexperience.bizcore

private object Sha256ByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
