/*
 * A single request type, API, whose string is api.
 */
package com.solvilix.lib.networkexperience

enum class RequestType(val wireValue: String) {
    API("api")
}
