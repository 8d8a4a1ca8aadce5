/*
 * Compares config version strings and tests whether two optional version ranges overlap. Versions
 * are split on '.', '+' and '-'. All-digit segments compare numerically, and other segments
 * compare code point by code point through a fixed character order. A range's bounds come from a
 * pair's first and second values, and overlap uses the highest lower bound and the lowest upper
 * bound.
 */
package com.solvilix.lib.networkexperience

internal fun rangesOverlap(
  rule: StringPair?,
  bundled: StringPair?,
): Boolean = versionRangesOverlap(rule, bundled)

private const val FALLBACK_UNKNOWN_CODE_POINT_KEY_OFFSET = 10000

// Sort position of characters in non-numeric version segments; any other code point sorts after these.
private val charOrder: Map<Int, Int> =
  " _-,;:!?.'\"()[]{}@*/\\&#%`^+<=>|~\$0123456789aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ"
    .toCodePoints().mapIndexed { index, point ->
      point to index
    }.toMap()

/**
 * Compares keys position by position; when one key is a prefix of the other, the shorter sorts
 * first, so "ab" comes before "abc".
 */
private fun compareCodePointKeys(
  left: String,
  right: String,
): Int {
  val leftCodes = left.toOrderedCodes()
  val rightCodes = right.toOrderedCodes()
  for (index in 0 until minOf(leftCodes.size, rightCodes.size)) {
    val compared = leftCodes[index].compareTo(rightCodes[index])
    if (compared != 0) {
      return compared
    }
  }
  return leftCodes.size.compareTo(rightCodes.size)
}

/**
 * Unknown code points keep their relative order by raw value because they all receive the same
 * offset.
 */
private fun String.toOrderedCodes(): IntArray = toCodePoints().map { charOrder[it] ?: (it + FALLBACK_UNKNOWN_CODE_POINT_KEY_OFFSET) }.toIntArray()

private fun String.toCodePoints(): List<Int> =
  buildList {
    var index = 0
    while (index < length) {
      val highSurrogate = this@toCodePoints[index]
      if (
        highSurrogate.isHighSurrogate() &&
        index + 1 < length &&
        this@toCodePoints[index + 1].isLowSurrogate()
      ) {
        add(
          0x10000 +
            ((highSurrogate.code - 0xD800) shl 10) +
            (this@toCodePoints[index + 1].code - 0xDC00),
        )
        index += 2
      } else {
        add(highSurrogate.code)
        index += 1
      }
    }
  }

internal fun compareConfigVersions(
  left: String,
  right: String,
): Int {
  val leftSegments = left.splitVersion()
  val rightSegments = right.splitVersion()
  for (index in 0 until maxOf(leftSegments.size, rightSegments.size)) {
    // Missing segments count as "0", so "1" equals "1.0" and "1.0.1" is greater than "1".
    val leftSegment = leftSegments.getOrElse(index) { NormalizedId.CanonicalId("0") }
    val rightSegment = rightSegments.getOrElse(index) { NormalizedId.CanonicalId("0") }
    val compared =
      if (leftSegment is NormalizedId.CanonicalId && rightSegment is NormalizedId.CanonicalId) {
        // Leading zeros are already stripped, so the longer digit string is the larger number:
        // "10" beats "9" on length, and "007" equals "7".
        leftSegment.canonical.length
          .compareTo(rightSegment.canonical.length)
          .takeIf { it != 0 } ?: leftSegment.canonical.compareTo(rightSegment.canonical)
      } else {
        compareCodePointKeys(leftSegment.value, rightSegment.value)
      }
    if (compared != 0) {
      return compared
    }
  }
  return 0
}

private fun String.splitVersion(): List<NormalizedId> =
  buildList {
    var start = 0
    this@splitVersion.forEachIndexed { index, character ->
      if (character == '.' || character == '+' || character == '-') {
        // Adjacent separators such as "1..2" produce an empty segment, which becomes a raw
        // (non-numeric) segment because of the isNotEmpty check.
        add(substring(start, index))
        start = index + 1
      }
    }
    add(substring(start))
  }.map { part ->
    if (part.isNotEmpty() && part.all { it in '0'..'9' }) {
      NormalizedId.CanonicalId(part.trimStart('0').ifEmpty { "0" })
    } else {
      NormalizedId.RawId(part)
    }
  }

private fun versionRangesOverlap(
  first: StringPair?,
  second: StringPair?,
): Boolean {
  // Absent pairs and absent bounds drop out; if no lower or no upper bound remains, that side is
  // unbounded and the ranges overlap.
  val lower = listOfNotNull(first?.first, second?.first).maxWithOrNull(::compareConfigVersions)
  val upper = listOfNotNull(first?.second, second?.second).minWithOrNull(::compareConfigVersions)
  // The comparison is strict, so touching ranges do not overlap: ("1.0","2.0") and ("2.0","3.0")
  // give lower 2.0 and upper 2.0, which returns false.
  return lower == null || upper == null || compareConfigVersions(lower, upper) < 0
}
