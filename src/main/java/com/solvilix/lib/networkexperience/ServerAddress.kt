/*
 * Holds a host and an optional path, built only through create.
 */
package com.solvilix.lib.networkexperience

class ServerAddress private constructor(val host: String, val path: String?) {

    companion object {
        fun create(host: String, path: String?): ServerAddress = ServerAddress(host, path)
    }
}
