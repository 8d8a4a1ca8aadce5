/*
 * Maps an encoded request path to a ClassifiedTarget by testing routes in a fixed order, falling
 * back to a default request type when none matches. The constructor lowercases and validates the
 * host, rejects any pair of conflicting routes, and then sorts the routes by name into a read-only
 * list. resolve scans that list and takes the first match.
 */
package com.solvilix.lib.networkexperience

import java.util.Collections
import java.util.Locale

class RequestRouter(
    host: String,
    private val defaultRequestType: RequestType,
    routes: List<RequestDescriptor>,
) {
    val host: String = host.lowercase(Locale.US)
    private val routes: List<RequestDescriptor>

    init {
        require(HostnameValidator.isValidHostname(this.host)) { "host does not satisfy Contract v1" }
        require(!hasAmbiguousRoutes(routes)) { "routes contain duplicate or ambiguous templates" }
        this.routes = Collections.unmodifiableList(
            ArrayList(routes.sortedWith(RouteOrderComparator<RequestDescriptor>(RouteConflictComparator<RequestDescriptor>()))),
        )
    }

    fun resolve(encodedPath: String): ClassifiedTarget {
        // The first match in name order wins; with no match the target gets the path "unmapped"
        // and defaultRequestType.
        val route = routes.firstOrNull { it.matches(encodedPath) }
        // Paths longer than 2048 characters are passed as null instead of being truncated.
        return ClassifiedTarget.create(
            host,
            route?.path ?: "unmapped",
            route?.requestType ?: defaultRequestType,
            encodedPath.takeIf { it.length <= 2048 },
        )
    }

    /**
     * A null template counts as present.
     */
    fun hasRouteWithTemplate(template: String?): Boolean =
        template == null || routes.any { it.path == template }

    private fun hasAmbiguousRoutes(routes: List<RequestDescriptor>): Boolean =
        routes.indices.any { left -> (left + 1 until routes.size).any { right -> routes[left].conflictsWith(routes[right]) } }
}
