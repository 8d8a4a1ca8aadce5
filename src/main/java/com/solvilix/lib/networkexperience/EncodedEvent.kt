/*
 * Pairs a feedback packet with its encoded bytes, copying the array on construction and again on
 * every read so no caller can change the stored bytes.
 */
package com.solvilix.lib.networkexperience

public class EncodedEvent private constructor(public val event: FeedbackPacket, encodedBytes: ByteArray) {
    public val encodedBytes: ByteArray = encodedBytes.copyOf()
        get() = field.copyOf()
    public companion object { public val FACTORY: Factory = Factory() }
    public class Factory { public fun create(event: FeedbackPacket, encodedBytes: ByteArray): EncodedEvent = EncodedEvent(event, encodedBytes) }
}
