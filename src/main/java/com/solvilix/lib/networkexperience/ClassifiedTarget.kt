/*
 * Immutable value holding a classified request target, with host, route id, request type and an
 * optional extra string; the constructor is private, so create is the only way to build one.
 */
package com.solvilix.lib.networkexperience

class ClassifiedTarget private constructor(
    val host: String,
    val routeId: String,
    val requestType: RequestType,
    val extra: String?,
) {
    companion object {
        fun create(host: String, routeId: String, requestType: RequestType, extra: String?): ClassifiedTarget =
            ClassifiedTarget(
                host = host,
                routeId = routeId,
                requestType = requestType,
                extra = extra,
            )
    }

    /**
     * Leaves out extra and prints the request type by its wireValue.
     */
    override fun toString(): String =
        "ClassifiedTarget(host=$host, routeId=$routeId, requestType=${requestType.wireValue})"
}
