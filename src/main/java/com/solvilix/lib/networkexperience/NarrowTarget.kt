/*
 * Pairs a host with an optional port string, built only through create.
 */
package com.solvilix.lib.networkexperience

class NarrowTarget private constructor(
    val host: String,
    val port: String?
) {
    companion object {
        fun create(host: String, port: String?): NarrowTarget {
            return NarrowTarget(host, port)
        }
    }
}
