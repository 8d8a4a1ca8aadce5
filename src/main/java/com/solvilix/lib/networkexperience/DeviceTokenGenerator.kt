/*
 * Turns a 32-byte installation secret, an app id and an instant into a token that stays the same
 * for a whole Shanghai calendar day and changes at Shanghai midnight.
 */
package com.solvilix.lib.networkexperience

import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Derives a deterministic daily token at Asia/Shanghai day boundaries. */
object DeviceTokenGenerator {
    private val shanghaiTimeZone = TimeZone.getTimeZone("Asia/Shanghai")
    /** Returns d1_ followed by the encoded HMAC-SHA256 digest, together with its Shanghai day. */
    fun deriveToken(installationSecret: ByteArray, appId: String, timeMillis: Long): DeviceToken {
        require(installationSecret.size == 32) { "installationSecret must contain exactly 32 bytes" }
        require(FieldValidators.isValidAppId(appId)) { "appId does not satisfy Contract v1" }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
        // Shanghai is UTC+8, so an instant at 17:00 UTC already formats as the next day.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = shanghaiTimeZone }.format(Date(timeMillis))
        val message = "mne|daily-device-token|v1|$appId|$day"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(installationSecret, "HmacSHA256")) }
        val digest = mac.doFinal(message.toByteArray(StandardCharsets.UTF_8))
        // The returned day is the same string that went into the signed message.
        return DeviceToken.create("d1_${Base64UrlNoPadding.encode(digest)}", day)
    }
}
