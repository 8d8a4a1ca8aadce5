package com.solvilix.lib.networkexperience

/** One segment of a version string: digits in canonical form, or any other text kept raw. */
internal sealed class NormalizedId(val value: String) {
    class CanonicalId(val canonical: String) : NormalizedId(canonical)
    class RawId(raw: String) : NormalizedId(raw)
}
