/*
 * Reads and writes the reservation store, a UTF-8 JSON envelope holding a payload object (records
 * plus schema version) and the payload's SHA-256 hex digest. Encoding builds the JSON text by hand
 * in a fixed key order. Decoding runs strict checks, then re-encodes the parsed records and
 * requires the result to match the input byte for byte, so only exact encodeReservationStore
 * output is accepted. Any failed check makes decoding return null instead of throwing.
 */
package com.solvilix.lib.networkexperience

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Each require failure throws IllegalArgumentException, which runCatching turns into null, and
 * each `return null` inside the lambda leaves the whole function, so callers never see an
 * exception.
 */
internal fun decodeReservationRecords(bytes: ByteArray, nowMillis: Long): List<ReservationEntry>? {
  return runCatching {
    val text = decodeUtf8(bytes) ?: return null
    // Four levels cover exactly envelope, payload, records array and record object, so deeper
    // nesting is rejected before the object parser runs.
    require(isWellFormedJson(text, 4))
    val root = UuidValidator.parseJsonObject(text) ?: return null
    require(root.keySet() == setOf("payload", "payload_sha256"))
    val payload = root["payload"].asObject()
    require(payload.keySet() == setOf("records", "schema_version"))
    require(payload["schema_version"].asString() == "1")
    val records = payload["records"].asArray()
    require(records.size() <= 128)
    val parsed =
      records.map {
        parseRecord(it.asObject())
      }
    // Two records with the same reservationId make the set smaller than the list, and the whole
    // store is rejected.
    require(parsed.map { it.reservationId }.toSet().size == parsed.size)
    // Reservations may lie at most five minutes in the future.
    require(parsed.all { it.timestampMillis <= nowMillis.saturatingAdd(300_000L) })
    val payloadText = serializeRecords(parsed)
    // The digest is checked against the re-serialized payload, not the raw input substring; the
    // byte comparison on the next line ties the two together.
    require(root["payload_sha256"].asString() == payloadText.toByteArray(StandardCharsets.UTF_8).sha256Hex())
    // Any extra whitespace, reordered keys or other formatting makes the bytes differ, so a store
    // whose content is valid but not canonical still decodes to null.
    require(bytes.contentEquals(encodeReservationStore(parsed)))
    parsed
  }.getOrNull()
}

internal fun encodeReservationStore(records: List<ReservationEntry>): ByteArray {
  val payload = serializeRecords(records)
  val payloadBytes = payload.toByteArray(StandardCharsets.UTF_8)
  // The payload text is embedded verbatim, so the digest covers exactly the bytes that appear
  // between the envelope's braces.
  return """{"payload":$payload,"payload_sha256":"${payloadBytes.sha256Hex()}"}"""
    .toByteArray(StandardCharsets.UTF_8)
}

/**
 * Record keys are written alphabetically, and top-level keys as records then schema_version; the
 * decoder's byte comparison depends on this exact order.
 */
private fun serializeRecords(records: List<ReservationEntry>): String =
  buildString {
    append("""{"records":[""")
    records.forEachIndexed { index, record ->
      if (index > 0) {
        append(',')
      }
      append("""{"daily_device_token_digest":"""")
      append(record.dailyDeviceTokenDigest)
      append("""","device_token_day":"""")
      append(record.deviceTokenDay)
      append("""","reservation_id":"""")
      append(record.reservationId)
      append("""","reserved_at_epoch_ms":""")
      append(record.timestampMillis)
      append(""","target_digest":"""")
      append(record.targetDigest)
      append("\"")
      append("""}""")
    }
    append("""],"schema_version":"1"}""")
  }

// Rejects unbalanced brackets, nesting deeper than maxDepth and raw control characters inside strings.
private fun isWellFormedJson(json: String, maxDepth: Int): Boolean {
  var depth = 0
  var insideString = false
  var escaped = false
  json.forEach { char ->
    if (insideString) {
      when {
        // Whatever character follows a backslash is consumed here, so a `\"` sequence does not
        // close the string.
        escaped ->
          escaped =
          false

        char == '\\' ->
          escaped =
          true

        char == '"' ->
          insideString =
          false

        char.code < 0x20 ->
          return false
      }
    } else {
      when (char) {
        '"' -> insideString = true
        '{', '[' -> {
          depth += 1
          if (depth > maxDepth) {
            return false
          }
        }

        '}', ']' -> {
          // A closer with no opener, as in `}{`, drives depth to -1 and fails on the first
          // character.
          depth -= 1
          if (depth < 0) {
            return false
          }
        }
        else ->
          Unit
      }
    }
  }
  // Input that ends inside a string or right after a backslash fails even when the brackets
  // balance.
  return depth == 0 && !insideString && !escaped
}

private fun decodeUtf8(bytes: ByteArray): String? =
  try {
    // With REPORT, malformed byte sequences throw instead of being replaced by U+FFFD, so invalid
    // UTF-8 yields null rather than altered text.
    StandardCharsets.UTF_8
      .newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT)
      .decode(ByteBuffer.wrap(bytes))
      .toString()
  } catch (_: CharacterCodingException) {
    null
  }

private fun parseRecord(value: JsonObject): ReservationEntry {
  require(
    value.keySet() ==
      setOf(
        "daily_device_token_digest",
        "device_token_day",
        "reservation_id",
        "reserved_at_epoch_ms",
        "target_digest",
      ),
  )
  // A null from create is turned into IllegalArgumentException, which the caller's runCatching
  // maps to null.
  return ReservationEntry.create(
    reservationID = value.string("reservation_id"),
    dailyDeviceTokenDigest = value.string("daily_device_token_digest"),
    targetDigest = value.string("target_digest"),
    deviceTokenDay = value.string("device_token_day"),
    timestampMillis = value["reserved_at_epoch_ms"].asLong(),
  ) ?: throw IllegalArgumentException("Required value was null.")
}

private fun JsonObject.string(name: String): String = this[name].asString()

private fun JsonElement?.asString(): String {
  // Nulls, numbers, booleans and nested values in a string field all fail here.
  require(this?.isJsonPrimitive == true && asJsonPrimitive.isString)
  return asString
}

private fun JsonElement?.asLong(): Long {
  require(this?.isJsonPrimitive == true && asJsonPrimitive.isNumber)
  val raw = asJsonPrimitive.toString()
  // Only plain integers pass: 1700000000000 is accepted, while 1.5, 1e3, +5 or 007 are rejected.
  require(raw.matches(Regex("^-?(0|[1-9][0-9]*)$")))
  return raw.toLong()
}

private fun JsonElement?.asObject() = (this as? JsonObject) ?: throw IllegalArgumentException("Failed requirement.")

private fun JsonElement?.asArray() = (this as? JsonArray) ?: throw IllegalArgumentException("Failed requirement.")

/**
 * Each byte becomes two lowercase hex digits, giving 64 characters in total.
 */
private fun ByteArray.sha256Hex(): String =
  MessageDigest
    .getInstance("SHA-256")
    .digest(this)
    .joinToString("") {
      "%02x".format(it.toInt() and 0xFF)
    }

// Calendar day (Asia/Shanghai) of the given instant, as yyyy-MM-dd.
internal fun formatReservationDay(epochMillis: Long): String =
  run {
    // A new formatter is created on each call, so no SimpleDateFormat instance is shared between
    // threads.
    val format: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    format.isLenient = false
    format.format(Date(epochMillis))
  }

/**
 * For a non-negative delta, the sum clamps instead of wrapping: (Long.MAX_VALUE -
 * 10).saturatingAdd(300_000) is Long.MAX_VALUE.
 */
internal fun Long.saturatingAdd(delta: Long): Long =
  if (this <= Long.MAX_VALUE - delta) this + delta else Long.MAX_VALUE

/**
 * For a non-negative delta, the result clamps at Long.MIN_VALUE instead of wrapping to a large
 * positive value.
 */
internal fun Long.saturatingSubtract(delta: Long): Long =
  if (this >= delta + Long.MIN_VALUE) this - delta else Long.MIN_VALUE
