/*
 * Holds one reservation whose fields have passed fixed format checks. create returns null instead
 * of throwing when any check fails, because runCatching turns each failed require, and any
 * exception from UUID.fromString, into null. Equality and hashing cover all five fields, and
 * toString hides them.
 */
package com.solvilix.lib.networkexperience

import java.util.UUID

class ReservationEntry private constructor(
    val reservationId: String,
    val dailyDeviceTokenDigest: String,
    val targetDigest: String,
    val deviceTokenDay: String,
    val timestampMillis: Long,
) {
    companion object {
        fun create(
            reservationID: String,
            dailyDeviceTokenDigest: String,
            targetDigest: String,
            deviceTokenDay: String,
            timestampMillis: Long,
        ): ReservationEntry? = runCatching {
            require(reservationID.matches(reservationIdPattern))
            // The id must come back unchanged, apart from letter case, after parsing and
            // reformatting through UUID.
            require(UUID.fromString(reservationID).toString().equals(reservationID, ignoreCase = true))
            require(dailyDeviceTokenDigest.matches(digestPattern))
            require(targetDigest.matches(digestPattern))
            require(deviceTokenDay.matches(dayPattern))
            // The timestamp must fall on the stated day as formatReservationDay renders it, so a
            // record whose millis and day disagree is rejected.
            require(formatReservationDay(timestampMillis) == deviceTokenDay)
            ReservationEntry(
                reservationId = reservationID,
                dailyDeviceTokenDigest = dailyDeviceTokenDigest,
                targetDigest = targetDigest,
                deviceTokenDay = deviceTokenDay,
                timestampMillis = timestampMillis,
            )
        }.getOrNull()

        /**
         * Hex UUID shape with version digit 1 to 5 and variant digit 8, 9, a or b, in either
         * letter case.
         */
        private val reservationIdPattern = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Exactly 64 lowercase hex characters, so an upper-case digest fails.
         */
        private val digestPattern = Regex("^[a-f0-9]{64}$")
        private val dayPattern = Regex("^[0-9]{4}-[0-9]{2}-[0-9]{2}$")
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ReservationEntry) return false
        return reservationId == other.reservationId &&
            dailyDeviceTokenDigest == other.dailyDeviceTokenDigest &&
            targetDigest == other.targetDigest &&
            deviceTokenDay == other.deviceTokenDay &&
            timestampMillis == other.timestampMillis
    }

    override fun hashCode(): Int {
        var result = reservationId.hashCode()
        result = 31 * result + dailyDeviceTokenDigest.hashCode()
        result = 31 * result + targetDigest.hashCode()
        result = 31 * result + deviceTokenDay.hashCode()
        result = 31 * result + timestampMillis.hashCode()
        return result
    }

    override fun toString(): String = "NetworkDiagnosticReservationRecord(<redacted>)"
}
