/*
 * Pairs a byte array with the time it was sealed.
 */
package com.solvilix.lib.networkexperience

@Suppress("unused")
internal class SealedHealth(
    val bytes: ByteArray,
    val sealedAt: Long,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SealedHealth) return false

        // Compares array contents rather than references; this matches contentHashCode in
        // hashCode, so equal objects hash alike.
        if (!bytes.contentEquals(other.bytes)) return false
        if (sealedAt != other.sealedAt) return false

        return true
    }

    override fun hashCode(): Int = 31 * bytes.contentHashCode() + sealedAt.hashCode()

    override fun toString(): String = "SealedHealth(bytes=${bytes.contentToString()}, sealedAt=$sealedAt)"
}
