package com.solvilix.lib.networkexperience

internal object PacketBuilder {
    /**
     * Without a windowStart, the window covers the windowSeconds before frozenAt. With one, it
     * starts at windowStart, which must not be after frozenAt, and windowSeconds is not checked.
     */
    fun build(context: NetworkDiagnosticEvent, frozenAt: Long, windowSeconds: Int, part: UploadBatchPart, windowStart: Long?): FeedbackPacket {
        val window = if (windowStart == null) {
            feedbackWindow(frozenAt, windowSeconds)
        } else {
            require(windowStart <= frozenAt)
            val frozen = requireNotNull(runCatching { TimestampCodec.toIsoString(frozenAt) }.getOrNull())
            val started = requireNotNull(runCatching { TimestampCodec.toIsoString(windowStart) }.getOrNull())
            Window(frozen, started)
        }
        return FeedbackPacket.create(context, window.frozenAt, window.windowStartedAt, part)
    }

    /**
     * Runs the same checks as build without a windowStart, but builds no binding, and throws
     * IllegalArgumentException on failure.
     */
    fun validateWindow(frozenAt: Long, windowSeconds: Int) {
        feedbackWindow(frozenAt, windowSeconds)
    }

    private class Window(val frozenAt: String, val windowStartedAt: String)
    private fun feedbackWindow(frozenAt: Long, windowSeconds: Int): Window {
        /**
         * The window is 1 to 15 minutes; for example, frozenAt 1_000_000 with 60 gives a start of
         * 940_000.
         */
        require(windowSeconds in 60..900) { "windowSeconds is outside Contract v1 bounds" }
        val windowStart = try {
            // The multiplication is done in Long. An ArithmeticException here is rethrown as
            // IllegalArgumentException, so callers see a single exception type.
            Math.subtractExact(frozenAt, windowSeconds * 1000L)
        } catch (failure: ArithmeticException) {
            throw IllegalArgumentException("feedback window start is not representable")
        }
        val frozen = requireNotNull(runCatching { TimestampCodec.toIsoString(frozenAt) }.getOrNull()) { "frozenAt is outside the supported Contract v1 range" }
        val start = requireNotNull(runCatching { TimestampCodec.toIsoString(windowStart) }.getOrNull()) { "windowStartedAt is outside the supported Contract v1 range" }
        return Window(frozen, start)
    }
}
