/*
 * Validates Gson objects against fixed key sets and reads typed fields from them, throwing
 * IllegalArgumentException when a field is missing or has the wrong JSON type. Integer reads go
 * from getInt to getIntegerField to parseScaledInt. parseScaledInt rebuilds the value from the
 * number's decimal literal text, so fractional or oversized values are rejected instead of
 * rounded. parseRfc3339 turns a timestamp string into UTC epoch milliseconds, using daysInMonth to
 * validate the date and daysFromCivil to count days.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Passes only when every required key is present and no key falls outside required plus optional;
 * both failures throw the same message.
 */
internal fun JsonObject.requireKeys(
    required: Set<String>,
    optional: Set<String> = emptySet(),
) {
    require(keySet().containsAll(required)) { "object keys do not match Contract v1" }
    require(keySet().all { it in required || it in optional }) { "object keys do not match Contract v1" }
}

internal fun JsonObject.getStringList(name: String): List<String> = getArray(name).map {
    // Each element must be a JSON string primitive; numbers or nested values throw instead of
    // being converted.
    require(it.isJsonPrimitive && it.asJsonPrimitive.isString) { "$name must contain strings" }
    it.asString
}

internal fun JsonObject.getArray(name: String): JsonArray =
    get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: throw IllegalArgumentException("$name must be an array")

internal fun JsonObject.getObject(name: String): JsonObject =
    get(name)?.takeIf { it.isJsonObject }?.asJsonObject ?: throw IllegalArgumentException("$name must be an object")

internal fun JsonObject.getString(name: String): String =
    get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
        ?: throw IllegalArgumentException("$name must be a string")

internal fun JsonObject.getBoolean(name: String): Boolean =
    get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
        ?: throw IllegalArgumentException("$name must be a boolean")

/**
 * An absent key gives null, but a present key with a non-string value still throws through
 * getString.
 */
internal fun JsonObject.getOptionalString(name: String): String? =
    if (has(name)) getString(name) else null

/**
 * The range is inclusive, and a non-number field throws the same error as an out-of-range value.
 */
internal fun JsonObject.getInt(name: String, range: IntRange): Int {
    val value = getIntegerField(name)
    require(value != null && value in range) { "$name is outside Contract v1" }
    return value
}

/**
 * Returns null for an absent or non-number field; scale multiplies the value by 10^scale, so
 * "1.25" with scale 2 yields 125.
 */
internal fun JsonObject.getIntegerField(name: String, scale: Int = 0): Int? {
    val primitive = get(name)
        ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
        ?.asJsonPrimitive
        ?: return null
    return parseScaledInt(primitive.asString, scale)
}

// Reads a JSON number as an exact integer multiplied by 10^scale; null if it has a
// non-zero fractional remainder or does not fit.
private fun parseScaledInt(value: String, scale: Int): Int? {
    val literal = DecimalToken.parse(value) ?: return null
    // An all-zero digit string returns 0 before the exponent or sign is consulted.
    if (literal.digits.all { it == '0' }) return 0
    val exponent = literal.exponent ?: return null
    // A positive shift counts trailing digits to drop and a negative one counts zeros to append;
    // "1.50" gives digits "150" and shift 2, and the dropped "50" is non-zero, so the result is
    // null, while "3e2" gives shift -2 and "300".
    val shift = literal.fractionalCount.toLong() - exponent - scale
    var digits = literal.digits.trimStart('0')
    if (digits.isEmpty()) return 0
    if (shift > 0L) {
        // Dropping more digits than remain would discard the leading non-zero digit, which means a
        // non-zero value below one and therefore not an integer.
        if (shift > digits.length) return null
        val count = shift.toInt()
        if (digits.takeLast(count).any { it != '0' }) return null
        digits = digits.dropLast(count)
    } else if (shift < 0L) {
        val padding = -shift
        // Int magnitudes have at most 10 digits, so longer results are rejected before the zeros
        // are appended.
        if (padding > 10L) return null
        if (digits.length + padding > 10L) return null
        digits += "0".repeat(padding.toInt())
    }
    // toIntOrNull still rejects 10-digit magnitudes above Int.MAX_VALUE.
    val number = digits.toIntOrNull() ?: return null
    return if (literal.negative) -number else number
}

private val TOKEN_REGEX = Regex("^[A-Za-z0-9._:-]+$")

/**
 * True only for 1 to max characters drawn from ASCII letters, digits, '.', '_', ':' and '-'.
 */
internal fun isBoundedToken(value: String, max: Int): Boolean =
    value.length in 1..max && TOKEN_REGEX.matches(value)

/**
 * Groups 1-3 hold the date, 4-6 the time and 7 an optional fraction with its dot; group 8 holds
 * the offset as Z, ±HH, ±HHMM or ±HH:MM, and T, t or a whitespace character may separate the date
 * from the time.
 */
private val TIMESTAMP_REGEX = Regex("^(\\d{4})-(\\d{2})-(\\d{2})[Tt\\s](\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?([Zz]|[+-]\\d{2}(?::?\\d{2})?)$")

internal fun parseRfc3339(value: String): Long {
    val match = TIMESTAMP_REGEX.matchEntire(value) ?: throw IllegalArgumentException("invalid RFC3339 timestamp")
    // The regex makes every numeric group digit-only, so these toInt calls cannot throw.
    val year = match.groupValues[1].toInt()
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    val hour = match.groupValues[4].toInt()
    val minute = match.groupValues[5].toInt()
    val second = match.groupValues[6].toInt()
    // Second 60 is accepted here and checked further down against the UTC leap-second position.
    val validDate = month in 1..12 && day in 1..daysInMonth(year, month)
    val validTime = hour in 0..23 && minute in 0..59 && second in 0..60
    require(validDate) { "invalid RFC3339 calendar date" }
    require(validTime) { "invalid RFC3339 time" }
    val offsetRaw = match.groupValues[8]
    val offsetSeconds = if (offsetRaw.equals("Z", ignoreCase = true)) {
        0L
    } else {
        // "+05:30" becomes "0530", while a bare "+05" leaves the minutes empty, and they are read
        // as 0.
        val digits = offsetRaw.drop(1).replace(":", "")
        val offsetHour = digits.substring(0, 2).toInt()
        val offsetMinute = digits.drop(2).ifEmpty { "0" }.toInt()
        require(offsetHour in 0..23 && offsetMinute in 0..59) { "invalid RFC3339 offset" }
        val magnitude = (offsetHour * 60L + offsetMinute) * 60L
        if (offsetRaw[0] == '-') -magnitude else magnitude
    }
    // The fraction is truncated to milliseconds, not rounded: ".5" gives 500 and ".123789" gives
    // 123.
    val millis = match.groupValues[7].drop(1).take(3).padEnd(3, '0').toInt()
    // A leap second is computed as :59, must land on UTC 23:59:59, and is then advanced one
    // second, so 23:59:60Z yields the next day's midnight plus the millis.
    val leap = second == 60
    val normalizedSecond = if (leap) 59 else second
    // For "1970-01-01T00:00:00+01:00" there are 0 days and the offset is 3600, so epochSecond is
    // -3600.
    val epochSecond = daysFromCivil(year, month, day) * 86_400L +
        hour * 3_600L + minute * 60L + normalizedSecond - offsetSeconds
    require(!leap || Math.floorMod(epochSecond, 86_400L) == 86_399L) { "leap second must normalize to UTC 23:59:60" }
    val epochMillis = (epochSecond + if (leap) 1L else 0L) * 1_000L + millis
    return epochMillis
}

private fun daysInMonth(year: Int, month: Int): Int = when (month) {
    // Under the Gregorian rule, years divisible by 100 but not by 400 are not leap years.
    2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
    4, 6, 9, 11 -> 30
    else -> 31
}

// Days between 1970-01-01 and the given proleptic Gregorian date.
private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
    // Counting years from March puts February, and any leap day, at the end of the year.
    val adjustedYear = year - if (month <= 2) 1 else 0
    // Each era is a 400-year cycle of 146,097 days, and floorDiv keeps negative years in the
    // correct era.
    val era = Math.floorDiv(adjustedYear, 400)
    val yearOfEra = adjustedYear - era * 400
    // Gives the day within the March-based year: March 1 maps to 0 and January 1 to 306.
    val dayOfYear = (153 * (month + if (month > 2) -3 else 9) + 2) / 5 + day - 1
    val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
    // 1970-01-01 gives era 4, yearOfEra 369, dayOfYear 306 and dayOfEra 135,080, so 584,388 +
    // 135,080 − 719,468 = 0.
    return era * 146_097L + dayOfEra - 719_468L
}
