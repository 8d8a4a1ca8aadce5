/*
 * HTTP methods, whose wire values are the uppercase method names themselves.
 */
package com.solvilix.lib.networkexperience

enum class HttpMethod(val wireValue: String) {
    GET("GET"), HEAD("HEAD"), POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE"), OPTIONS("OPTIONS")
}
